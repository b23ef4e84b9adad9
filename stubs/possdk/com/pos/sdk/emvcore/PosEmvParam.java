/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): the terminal's EMV parameters.
 */
package com.pos.sdk.emvcore;

public class PosEmvParam {
    public byte[] Capability = new byte[3];
    public byte[] ExCapability = new byte[5];
    public byte[] MerchName = new byte[40];
}
