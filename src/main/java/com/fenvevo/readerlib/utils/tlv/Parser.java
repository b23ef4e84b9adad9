package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;

import java.util.Arrays;
import java.util.Vector;

public class Parser {
    private static final int MAX_LENGTH_VALUE = 10_000;

    public class ObjInVector {
        TlvObj mObj = null;
        int mPos = -1;

        ObjInVector(TlvObj object, int pos) {
            mObj = object;
            mPos = pos;
        }

        public TlvObj getObj() {
            return mObj;
        }

        public int getPos() {
            return mPos;
        }
    }

    protected ObjInVector objInVector(TlvObj object, int pos) {
        return new ObjInVector(object, pos);
    }

    /**
     * recursive function
     * vector will be filled with all found TLV Object
     * ret is new point to array
     */
    static int fillVector(Vector<TlvObj> vector, byte[] bs, int offset) {
        // go through bs from offset pos
        // find tag
        byte[] tag = TlvBERHelper.getTag(bs, offset);
        offset += tag.length;

        // find length
        if (offset >= bs.length) {
            throw new GarneTecParseErrorException("Length field missing");
        }
        int len = TlvBERHelper.getLength(bs, offset);

        if (len < 0) {
            throw new GarneTecParseErrorException("Length value invalid");
        }

        if (len > (bs.length - offset - TlvBERHelper.getLengthFieldLen(bs, offset))) {
            // Length value too high > exception
            throw new GarneTecParseErrorException("Length value too high");
        }

        offset += TlvBERHelper.getLengthFieldLen(bs, offset);

        // copy value to new array
        byte[] val = null;
        if (len > 0) {
            val = Arrays.copyOfRange(bs, offset, offset + len);
        }

        TlvObj object;

        // call recursive if value is constructed tlv object
        if (TlvBERHelper.isConstructed(tag[0])) {
            // constructed
            Vector<TlvObj> subvector = null;

            if (val != null) {
                subvector = new Vector<TlvObj>();

                int sub_offset2 = 0;
                while (sub_offset2 < val.length) {
                    sub_offset2 = fillVector(subvector, val, sub_offset2);
                }
            }

            object = new ConstructedObject(tag, subvector);
        } else {
            // primitive
            object = new PrimitiveObject(tag, val);
        }

        // append all generated aboves to vector
        vector.add(object);

        return offset + len;
    }


    /**
     * findTag returns first TLV Object with tag = tag else null
     * if you are looking for a tag more then once use the other findTag function
     */
    public static TlvObj findTagInVector(Vector<TlvObj> vector, int tag) {
        return findTagInVector(vector, tag, 0);
    }

    public static TlvObj findTagInVector(Vector<TlvObj> vector, int tag, int offset) {
        int pos = findTagPositionInVector(vector, tag, offset);
        if (pos >= 0) {
            return vector.elementAt(pos);
        }
        return null;
    }

    public static int findTagPositionInVector(Vector<TlvObj> vector, int tag) {
        return findTagPositionInVector(vector, tag, 0);
    }

    public static int findTagPositionInVector(Vector<TlvObj> vector, int tag, int offset) {
        for (int i = offset; i < vector.size(); i++) {
            if (vector.elementAt(i).getTagAsInteger() == tag) {
                return i;
            }
        }
        return -1;
    }

    public static ObjInVector findTagAndPosInVector(Vector<TlvObj> vector, int tag) {
        return findTagAndPosInVector(vector, tag, 0);
    }

    public static ObjInVector findTagAndPosInVector(Vector<TlvObj> vector, int tag, int offset) {
        int pos = findTagPositionInVector(vector, tag, offset);
        if (pos >= 0) {
            return new Parser().objInVector(vector.elementAt(pos), pos);
        }
        return null;
    }


    /**
     * parse a bs with an offset. Returns Vector with all found elements.
     * Only way to parse a bs to this Vector.
     */
    public static Vector<TlvObj> parse(byte[] bs) {
        return parse(bs, 0);
    }

    public static Vector<TlvObj> parse(byte[] data, int offset) {
        if (null == data || 0 == data.length || offset > data.length) {
            throw new GarneTecParseErrorException("no input!");
        }

        return parse(data, offset, data.length - offset);
    }

    public static Vector<TlvObj> parse(byte[] data, int offset, int length) {
        if (null == data || 0 == data.length || offset > data.length || offset + length > data.length) {
            throw new GarneTecParseErrorException("no input!");
        }

        Vector<TlvObj> v = new Vector<TlvObj>();

        // data will be added to Vector in subroutine fillVector as reference
        int end = offset + length;
        while (offset < end) {
            offset = fillVector(v, data, offset);
        }

        return v;
    }
}
