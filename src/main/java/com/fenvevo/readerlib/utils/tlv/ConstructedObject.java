/*
 * Builds a BER-TLV object whose value is a list of child TLV objects, written in order after this
 * object's tag and length. The constructors and append methods gather children into a Vector that
 * is created on first use. getValueLength adds up each child's getObjectLength, and serialize and
 * getValueBytes join each child's serialize output. Sizes and bytes therefore match only while the
 * children stay unchanged between the size calculation and the copy. The length field is encoded
 * through TlvBERHelper.
 */
package com.fenvevo.readerlib.utils.tlv;

import java.util.Vector;

public class ConstructedObject extends AbstractObject implements TlvObj {
    /**
     * Stays null until the first non-null append; every reader checks for null or an empty vector
     * and treats both as a zero-length value.
     */
    Vector<TlvObj> mVals = null;


    public ConstructedObject(byte[] tag) {
        this.setTag(tag);
    }

    public ConstructedObject(int tag) {
        this.setTag(tag);
    }

    public ConstructedObject(byte[] tag, TlvObj object) {
        this.setTag(tag);
        this.appendVal(object);
    }

    public ConstructedObject(int tag, TlvObj object) {
        this.setTag(tag);
        this.appendVal(object);
    }

    public ConstructedObject(byte[] tag, TlvObj[] objArray) {
        this.setTag(tag);
        this.appendVals(objArray);
    }

    public ConstructedObject(int tag, TlvObj[] objArray) {
        this.setTag(tag);
        this.appendVals(objArray);
    }

    public ConstructedObject(byte[] tag, Vector<TlvObj> vector) {
        this.setTag(tag);
        this.appendVals(vector);
    }

    public ConstructedObject(int tag, Vector<TlvObj> vector) {
        this.setTag(tag);
        this.appendVals(vector);
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    public void appendVal(TlvObj object) {
        // A null child is dropped here rather than stored, so this path never puts null into the
        // serialization loops.
        if (object != null) {
            if (mVals == null) {
                mVals = new Vector<TlvObj>();
            }
            mVals.add(object);
        }
    }


    public void appendVals(TlvObj[] objArray) {
        if (objArray != null) {
            if (mVals == null) {
                mVals = new Vector<TlvObj>(objArray.length);
            } else if ((mVals.capacity() - mVals.size()) < objArray.length) {
                mVals.ensureCapacity(mVals.size() + objArray.length);
            }

            for (int i = 0; i < objArray.length; i++) {
                mVals.add(objArray[i]);
            }
        }
    }

    public void appendVals(Vector<TlvObj> vector) {
        if (vector != null) {
            if (mVals == null) {
                mVals = new Vector<TlvObj>();
            }
            mVals.addAll(vector);
        }
    }

    public void clearVals() {
        if (mVals != null) {
            mVals.clear();
        }
    }

    /**
     * length of whole object
     */
    @Override
    public int getObjectLength() {
        int valLen = getValueLength();
        // Example: a one-byte tag 0x30 with children totalling 200 bytes gives 1 + 200 + 2 = 203,
        // because 200 needs the two-byte length form 0x81 0xC8.
        return mTag.length + valLen + TlvBERHelper.getSerializedLengthLen(valLen);
    }

    /**
     * bytes in mVal
     */
    @Override
    public byte[] getValueBytes() {
        int valLen = getValueLength();
        if (valLen == 0) {
            // An object without children yields null rather than an empty array, whereas serialize
            // still emits the tag and a zero length byte.
            return null;
        } else {
            byte[] valBs = new byte[valLen];
            int out = 0;
            for (int i = 0; i < mVals.size(); i++) {
                byte[] tmp = mVals.elementAt(i).serialize();
                for (int j = 0; j < tmp.length; j++) {
                    valBs[out++] = tmp[j];
                }
            }
            return valBs;
        }
    }

    /**
     * length of mVals incl. Tags and length
     */
    @Override
    public int getValueLength() {
        if (mVals == null || mVals.size() == 0) {
            return 0;
        }

        int ret = 0;

        for (int i = 0; i < mVals.size(); ++i) {
            ret += mVals.elementAt(i).getObjectLength();
        }
        return ret;
    }

    public Vector<TlvObj> getValueVector() {
        return mVals;
    }

    /**
     * serialized object
     * tag + length + val
     */
    @Override
    public byte[] serialize() {
        int valLen = getValueLength();
        // The buffer size matches getObjectLength; valLen is computed once and reused for both the
        // allocation and the length field.
        byte[] ret = new byte[mTag.length + valLen + TlvBERHelper.getSerializedLengthLen(valLen)];
        int out = 0;

        // fill in mTag
        for (int i = 0; i < mTag.length; i++) {
            ret[out++] = mTag[i];
        }

        // fill in mLength
        byte[] lenBs = TlvBERHelper.serializeLength(valLen);
        for (int i = 0; i < lenBs.length; i++) {
            ret[out++] = lenBs[i];
        }

        // fill in mVal
        for (int i = 0; mVals != null && i < mVals.size(); i++) {
            byte[] tmp = mVals.elementAt(i).serialize();
            for (int j = 0; j < tmp.length; j++) {
                ret[out++] = tmp[j];
            }
        }

        return ret;
    }

    /**
     * for debugging
     */
    @Override
    public String toString() {
        return "ConstructedObject{" +
                "_vals=" + mVals +
                '}';
    }
}
