/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): the check value sent with a key; mode 0 means
 * no check, otherwise check[0] is the length of the check value that follows.
 */
package com.pos.sdk.security;

public class PedKcvInfo {
    public int mode;
    public byte[] check;

    public PedKcvInfo(int mode, byte[] check) {
        this.mode = mode;
        this.check = check;
    }
}
