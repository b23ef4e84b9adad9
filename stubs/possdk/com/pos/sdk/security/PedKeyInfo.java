/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): a key to write into the PED, either plain
 * (srcKeyType 0) or encrypted under a key already stored (type/index of that key).
 */
package com.pos.sdk.security;

public class PedKeyInfo {
    public int srcKeyType;
    public int srcKeyIdx;
    public int dstKeyType;
    public int dstKeyIdx;
    public int algFlag;
    public int keyLen;
    public byte[] keyData;

    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int algFlag, int keyLen,
            byte[] keyData) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.algFlag = algFlag;
        this.keyLen = keyLen;
        this.keyData = keyData;
    }
}
