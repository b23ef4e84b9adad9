/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): a byte buffer the device calls fill in.
 */
package com.pos.sdk.utils;

public class PosByteArray {
    public byte[] buffer;
    public int len;

    public PosByteArray() {
    }

    public PosByteArray(byte[] buffer, int len) {
        this.buffer = buffer;
        this.len = len;
    }
}
