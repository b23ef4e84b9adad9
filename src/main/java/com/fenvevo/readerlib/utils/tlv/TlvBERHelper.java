/*
 * Decodes and encodes the tag and length fields of BER-TLV data. The tag helpers measure and copy
 * a tag found at an offset in a byte array. The length helpers read the size and the numeric value
 * of a length field. getSerializedLengthLen and serializeLength produce the length field for
 * writing, and they must agree on its size, because callers size buffers with the first and fill
 * them with the second.
 */
package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;

import java.util.Arrays;

public class TlvBERHelper {

    public static byte[] getTag(byte[] bs) {
        return getTag(bs, 0);
    }

    public static byte[] getTag(byte[] bs, int offset) {
        return Arrays.copyOfRange(bs, offset, offset + getTagLength(bs, offset));
    }

    public static int getTagLength(byte[] bs) {
        return getTagLength(bs, 0);
    }

    public static int getTagLength(byte[] bs, int offset) {
        if (bs == null) {
            throw new IllegalArgumentException("null");
        }

        try {
            // Low five bits all set means the tag continues in following bytes; any other value
            // makes the tag a single byte.
            int ret = bs[offset] & 0x1F; // 00011111
            if (ret != 0x1F) { // 0x1F => 00011111
                return 1;
            } else {
                ret = 1;
                // Each following byte with its top bit set is followed by another tag byte; e.g.,
                // 9F 02 gives length 2, and 5F 80 01 gives length 3.
                while ((bs[offset + ret] & 0x80) != 0) { // 0x80 = 10000000
                    ret++;
                }
                return ret + 1;
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            // Running past the array end while reading a tag is reported as a parse error instead
            // of an index exception.
            throw new GarneTecParseErrorException(aioobe.getMessage());
        }
    }

    public static int getLength(byte[] bytes) {
        return getLength(bytes, 0);
    }

    public static byte[] getLengthField(byte[] bytes) {
        return Arrays.copyOfRange(bytes, 0, getLengthFieldLen(bytes));
    }

    public static byte[] getLengthField(byte[] bs, int offset) {
        if (offset < bs.length - 1) {
            return getLengthField(Arrays.copyOfRange(bs, offset, bs.length));
        } else {
            return new byte[]{bs[offset]};
        }
    }

    public static int getLengthFieldLen(byte[] bytes) {
        return getLengthFieldLen(bytes, 0);
    }

    public static boolean isConstructed(byte b) {
        // This bit of the first tag byte marks a constructed object, whose value holds nested TLV
        // objects; e.g., 0x70 is constructed and 0x5A is not.
        return ((b & 0x20) == 0x20); // 00100000
    }

    public static int getLengthFieldLen(byte[] bs, int offset) {
        if ((bs[offset] & 0x80) == 0) { // 0x80 => 10000000
            return 1;
        } else {
            // In the long form the low four bits give the number of following length bytes, plus
            // one for the first byte itself; e.g., 0x82 gives 3.
            return (bs[offset] & 0x0F) + 1; // 0x0F => 00001111
        }
    }

    /**
     * length as variable from serialized data
     */
    public static int getLength(byte[] bs, int offset) {
        // first check if only one byte
        byte[] lenBs = getLengthField(bs, offset);

        if (lenBs.length == 1) {
            return lenBs[0];
        } else {
            int ret = 0;
            int len = lenBs[0] & 0x0F; // 0x0F => 00001111

            for (int idx = 0; idx < len; idx++) {
                int b = lenBs[idx + 1];    // first is length field

                if (b < 0) {
                    // Restores the unsigned value of a byte that Java reads as negative; e.g.,
                    // (byte) 0xC8 is -56 and becomes 200, so 82 01 C8 decodes to 456.
                    b = (b & 0x7F) + 0x80; // 0x7F => 01111111 / 0x80 => 10000000
                }
                ret = ret << 8;
                ret += b;
            }
            return ret;
        }
    }

    /**
     * length of object if serialized
     */
    public static int getSerializedLengthLen(int len) {
        if (len < 0x80) {
            return 1;
        } else {
            int cnt = 0;
            // Counts how many bytes the value needs by shifting right eight bits at a time; e.g.,
            // 300 needs two, so the field is three bytes.
            for (int newLen = len; newLen != 0; cnt++) {
                newLen = newLen >> 8;
            }
            // The first length byte has only four bits for the byte count, which caps it at 15.
            if (cnt > 0x0F) { // 0x0F => 00001111
                throw new IllegalArgumentException("len " + len + "to big for BER TLV!");
            } else {
                return cnt + 1;
            }
        }
    }

    /**
     * byte array of len
     */
    public static byte[] serializeLength(int len) {
        int lenLen = getSerializedLengthLen(len);
        byte[] ret = null;

        if (lenLen == 1) {
            ret = new byte[]{(byte) len};
        } else {
            // lenLen == tmp1 + 1;
            int tmp1 = lenLen - 1;
            ret = new byte[lenLen];
            ret[0] = (byte) (0x80 | (tmp1 & 0x0F)); // 0x80 => 10000000 / 0x0F => 00001111
            int idx = 0;
            while (idx < tmp1) {
                // Writes the value big-endian, filling from the last byte backwards; e.g., 300
                // gives 82 01 2C.
                ret[ret.length - 1 - idx] = (byte) (len & 0xFF);
                len = len >> 8;
                idx++;
            }
        }

        return ret;

    }
}
