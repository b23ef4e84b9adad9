package com.fenvevo.readerlib.utils;

/**
 * CRC-16 of the reader frames: polynomial 0x1021 (CCITT), start value 0xFFFF, no reflection.
 */
public class CRC16 {

    private static final int POLYNOMIAL = 0x1021;

    private int mValue = 0xFFFF;

    public void update(byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            mValue ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((mValue & 0x8000) != 0) {
                    mValue = (mValue << 1) ^ POLYNOMIAL;
                } else {
                    mValue <<= 1;
                }
                mValue &= 0xFFFF;
            }
        }
    }

    public long getValue() {
        return mValue;
    }

    /**
     * @return the two CRC bytes, high byte first
     */
    public byte[] toByteArray() {
        return new byte[]{(byte) (mValue >> 8), (byte) mValue};
    }

    /**
     * @return the two CRC bytes, low byte first
     */
    public byte[] toInvertedByteArray() {
        return new byte[]{(byte) mValue, (byte) (mValue >> 8)};
    }

    @Override
    public String toString() {
        return Integer.toHexString(mValue);
    }
}
