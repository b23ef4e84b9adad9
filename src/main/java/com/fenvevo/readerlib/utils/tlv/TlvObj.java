package com.fenvevo.readerlib.utils.tlv;

public interface TlvObj {

    int getTagAsInteger();

    byte[] getTag();

    void setTag(byte[] tag);

    void setTag(int tag);

    boolean isPrimitive();

    int getObjectLength();

    byte[] getValueBytes();

    int getValueLength();

    byte[] serialize();
}
