/*
 * Holds the tag bytes shared by primitive and constructed TLV objects. Subclasses supply the value
 * length, value bytes and serialization, while this class only stores the tag and converts it to
 * and from an int through HexUtils.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Arrays;

public abstract class AbstractObject implements TlvObj {
    byte[] mTag = null;

    /**
     * return mTag as int
     */
    @Override
    public int getTagAsInteger() {
        return HexUtils.binaryBsToInt(getTag());
    }

    /**
     * return mTag
     */
    @Override
    public byte[] getTag() {
        return mTag;
    }

    /**
     * set mTag
     */
    @Override
    public void setTag(byte[] tag) {
        // The array is cloned so later changes to the caller's array cannot alter this tag; a null
        // tag fails here.
        this.mTag = tag.clone();
    }

    /**
     * for debugging
     */
    @Override
    public String toString() {
        return "AbstractObject{" +
                "_tag=" + Arrays.toString(mTag) +
                '}';
    }

    @Override
    public void setTag(int tag) {
        this.mTag = HexUtils.intToBinaryBs(tag);
    }

}
