/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): one application (AID) the EMV kernel supports,
 * with its terminal risk parameters.
 */
package com.pos.sdk.emvcore;

public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte SelFlag;
    public byte[] Version = new byte[2];
    public byte OnlinePinSpt;
    public byte[] TACDenial = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDefault = new byte[5];
    public byte[] dDOL = new byte[256];
    public int FloorLimit;
    public int Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte FloorLimitCheck;
    public int TermLeastTransLimit;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit;
    public byte IfContactlessTransMoneyLimitExist;
    public int ContactlessTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public int TermDoCvmMoneyLimit;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public int ulECTTLVal;
}
