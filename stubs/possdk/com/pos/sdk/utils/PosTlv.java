/*
 * Stand-in for the P2000 terminal SDK (com.pos.sdk.*): walks BER-TLV objects in a byte array.
 */
package com.pos.sdk.utils;

import java.util.Arrays;

public class PosTlv {
    private final byte[] data;
    private int offset;
    private int tag;
    private int valueOffset;
    private int valueLength;
    private boolean valid;

    public PosTlv(byte[] data) {
        this.data = data;
        this.offset = 0;
        parse();
    }

    private void parse() {
        valid = false;
        if (data == null || offset >= data.length) {
            return;
        }
        int p = offset;
        int t = data[p++] & 0xFF;
        if ((t & 0x1F) == 0x1F) {
            while (p < data.length) {
                int b = data[p++] & 0xFF;
                t = (t << 8) | b;
                if ((b & 0x80) == 0) {
                    break;
                }
            }
        }
        if (p >= data.length) {
            return;
        }
        int l = data[p++] & 0xFF;
        if ((l & 0x80) != 0) {
            int n = l & 0x7F;
            l = 0;
            for (int i = 0; i < n && p < data.length; i++) {
                l = (l << 8) | (data[p++] & 0xFF);
            }
        }
        if (p + l > data.length) {
            return;
        }
        tag = t;
        valueOffset = p;
        valueLength = l;
        valid = true;
    }

    public boolean isValidObject() {
        return valid;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getData() {
        return Arrays.copyOfRange(data, valueOffset, valueOffset + valueLength);
    }

    public int length() {
        return valueLength;
    }

    public PosTlv nextObject() {
        offset = valueOffset + valueLength;
        parse();
        return this;
    }
}
