/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): the settings of the current EMV transaction.
 */
package com.pos.sdk.emvcore;

public class PosTermInfo {
    public byte bTransType;
    public byte bForcedOnline;
    public byte bTermEcSpt;
    public byte bSurportPSESel;
    public byte bBypassPIN;
    public byte bHolderConfirm;
    public byte bExceptionFile;
}
