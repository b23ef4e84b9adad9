/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): one certification authority public key.
 */
package com.pos.sdk.emvcore;

public class PosEmvCapk {
    public byte[] RID = new byte[5];
    public byte KeyID;
    public byte HashInd;
    public byte ArithInd;
    public int ModulLen;
    public byte[] Modul = new byte[248];
    public int ExponentLen;
    public byte[] Exponent = new byte[3];
    public byte[] ExpDate = new byte[3];
    public byte[] CheckSum = new byte[20];
}
