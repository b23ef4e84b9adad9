/*
 * Represents a BER-TLV object with a raw byte value, serialized as tag, BER length field and value
 * bytes. setValue clones the value, but getValueBytes returns the stored array directly. A null
 * value counts as length zero in every length and serialization method.
 */
package com.fenvevo.readerlib.utils.tlv;

import java.util.Arrays;

public class PrimitiveObject extends AbstractObject implements TlvObj {

    byte[] mVal = null;

    public PrimitiveObject(byte[] tag) {
        this.setTag(tag);
    }

    public PrimitiveObject(int tag) {
        this.setTag(tag);
    }

    public PrimitiveObject(byte[] tag, byte[] value) {
        this.setTag(tag);
        this.setValue(value);
    }

    public PrimitiveObject(int tag, byte[] value) {
        this.setTag(tag);
        this.setValue(value);
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }

    /**
     * set mVal
     */
    public void setValue(byte[] bs) {
        if (bs != null) {
            // Cloning keeps later changes to the caller's array from altering the stored value;
            // null stays null instead of becoming an empty array.
            this.mVal = bs.clone();
        } else {
            this.mVal = null;
        }
    }

    /**
     * length of whole object
     */
    @Override
    public int getObjectLength() {
        int valLen = getValueLength();
        return mTag.length + valLen + TlvBERHelper.getSerializedLengthLen(valLen);
    }

    /**
     * bytes in mVal
     */
    @Override
    public byte[] getValueBytes() {
        // Returns the stored array itself, so a caller that modifies it changes this object; the
        // result is null when no value is set.
        return mVal;
    }

    /**
     * length of mVal
     */
    @Override
    public int getValueLength() {
        int ret = 0;

        if (mVal != null) {
            ret = mVal.length;
        }

        return ret;
    }

    /**
     * serialized object
     * tag + length + Val
     */
    @Override
    public byte[] serialize() {
        // Example: tag 0x5A with an 8-byte value gives 1 + 1 + 8 = 10 bytes, with the single
        // length byte 0x08.
        byte[] ret = new byte[getObjectLength()];
        int out = 0;

        // fill in mTag
        for (int i = 0; i < mTag.length; i++) {
            ret[out++] = mTag[i];
        }

        // fill in mLength
        byte[] lenBs = TlvBERHelper.serializeLength(getValueLength());
        for (int i = 0; i < lenBs.length; i++) {
            ret[out++] = lenBs[i];
        }

        // fill in mVal
        if (mVal != null) {
            for (int i = 0; i < mVal.length; i++) {
                ret[out++] = mVal[i];
            }
        }
        return ret;
    }

    /**
     * for debugging
     */
    @Override
    public String toString() {
        return "PrimitiveObject{" +
                "_val=" + Arrays.toString(mVal) +
                '}';
    }
}
