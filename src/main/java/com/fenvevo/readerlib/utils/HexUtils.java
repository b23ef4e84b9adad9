package com.fenvevo.readerlib.utils;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * Class to provide differen Hex handling
 *
 */
@SuppressWarnings("unused")
public final class HexUtils {


    
    
    //
    // House keeping
    //

    private HexUtils(){}
    

    //
    // Public Helpers - Integer (two's complement) to BS
    //

    /**
     * Converts an int value to a binary array, except the most significant bit signals the negative
     * 
     * @param value value
     * @return binary array
     */
    public static byte[] intToBinaryBs(int value) {
        return intToBinaryBs(value, 0, 0, false);
    }

    /**
     * Converts an int value to a binary array (2-complement), and optionally justifies it to a given
     * minimum and maximum length, by inserting zeros both before and after the END of the array. If
     * minlen is greater than the length of the array, and right is not set, it will be padded at
     * the END of the array. If minlen is greater than the length of the array, and right is set, it
     * will be padded at the BEGIN of the array.
     * 
     * @param value value
     * @param minLen Min.length
     * @param maxLen Max.length
     * @param rightJustified Justify to the right = before add pad characters at beginning of sequence
     * @return binary array
     */
    public static byte[] intToBinaryBs(int value, int minLen, int maxLen, boolean rightJustified) {
        // Check
        if ((maxLen > 0) && (minLen > maxLen)) {
            throw new IllegalArgumentException("minLen " + minLen + " > " + maxLen + " maxLen");
        }
        // Get length
        int length = 1;
        for (int intermediate = value >>> 8; intermediate != 0; intermediate >>>= 8) {
            length++;
        }
        // Get bs
        byte[] bs = new byte[length];
        while (length > 0) { // Inserting at start, equivalent to appending without pad
            bs[length - 1] = (byte) (value & 0xff);
            value >>= 8;
            length--;
        }
        return createJustifiedBs(bs, minLen, maxLen, rightJustified);
    }

    /**
     * Converts an int value to a binary array (2-complement), right-justified to a given fixed
     * length: shorter results are padded with leading zeros, longer results keep only their last
     * bytes.
     * 
     * @param value value
     * @param minLen fixed byte length
     * @return Binary array
     */
    public static byte[] intToFixBinaryBs(int value, int minLen) {
        return intToBinaryBs(value, minLen, minLen, true);
    }

    /**
     * Converts an int value to a numeric binary array (packed BCD representation).
     * 
     * @param value Value
     * @return numeric binary array
     */
    public static byte[] intToNumericBs(int value) {
        return intToNumericBs(value, 0, 0, false);
    }

    /**
     * Converts an int value to a numeric binary array (packed BCD representation), and optionally
     * justifies it to a given minimum and maximum length, by inserting zeros both before and after
     * the END of the array. If minlen is greater than the length of the array, and right is not
     * set, it will be padded at the END of the array. If minlen is greater than the length of the
     * array,  and right is set, it will be padded at the BEGIN of the array.
     * 
     * @param value Value
     * @param minLen Minlength
     * @param maxLen Maxlength
     * @param rightJustified Justify to the right = before add pad characters at beginning of sequence
     * @return numeric binary array
     */
    public static byte[] intToNumericBs(int value, int minLen, int maxLen, boolean rightJustified) {
        // Check
        if ((maxLen > 0) && (minLen > maxLen)) {
            throw new IllegalArgumentException("minLen " + minLen + " > " + maxLen + " maxLen");
        }
        // Get length
        int length = 1;
        for (int intermediate = value / 100; intermediate != 0; intermediate /= 100) {
            length++;
        }
        // Get bs
        byte[] bs = new byte[length];
        while (length > 0) { // Inserting at start, equivalent to appending without pad
            int lastTwo = value % 100;
            bs[length - 1] = (byte) (((lastTwo / 10) << 4) + (lastTwo % 10));
            value /= 100;
            length--;
        }
        // Return
        return createJustifiedBs(bs, minLen, maxLen, rightJustified);
    }

    /**
     * Converts an int value to a numeric binary array (packed BCD representation), right-justified
     * to a given fixed length: shorter results are padded with leading zeros, longer results keep
     * only their last bytes.
     * 
     * @param value Value
     * @param minLen fixed byte length
     * @return a fixed Bs
     */
    public static byte[] intToFixNumericBs(int value, int minLen) {
        return intToNumericBs(value, minLen, minLen, true);
    }

    /**
     * Converts an int value to string of binaryBs.
     * 
     * @param i the value to be converted
     * @return hex string
     */
    public static String intToHexString(int i) {
        return bsToString(intToBinaryBs(i, 0, 0, true));
    }

    /**
     * Converts a binary array (2-complement) to an int value.
     * 
     * @param bs binary array
     * @return int value
     */
    public static int binaryBsToInt(final byte[] bs) {
        return binaryBsToInt(bs, 0, bs.length);
    }

    /**
     * Converts a binary array (2-complement) to an int value. So only the _first_ length number of
     * bytes will be used!
     * 
     * @param bs binary array
     * @param length The part of the array that will be converted to int
     * @return int value
     */
    public static int binaryBsToInt(final byte[] bs, final int length) {
        return binaryBsToInt(bs, 0, length);
    }

    /**
     * Converts a binary array (2-complement) to an int value.
     * 
     * @param bs binary array
     * @param startPos the first element in the array to convert
     * @param length the number of byte entries to convert
     * @return int value
     */
    public static int binaryBsToInt(final byte[] bs, final int startPos, final int length) {
        if (bs == null) {
            throw new IllegalArgumentException("Byte array is null");
        }
        if (length == 0) {
            throw new IllegalArgumentException("Length can not be 0");
        }
        if ((startPos + length) > bs.length) {
            throw new IllegalArgumentException("Byte array is smaller than requested length");
        }

        int value = 0;
        for (int i = startPos; i < startPos + length; ++i) {
            value = (value << 8) + byteToInt(bs[i]);
        }
        return value;
    }

    /**
     * Converts a binary array (2-complement) to an long value.
     * 
     * @param bs binary array
     * @return long value
     */
    public static long binaryBsToLong(final byte[] bs) {
        return binaryBsToLong(bs, 0, bs.length);
    }

    /**
     * Converts a binary array (2-complement) to an long value.
     * 
     * @param bs binary array
     * @param startPos the first element in the array to convert
     * @param length the number of byte entries to convert
     * @return long value
     */
    public static long binaryBsToLong(final byte[] bs, final int startPos, final int length) {
        if (bs == null) {
            throw new IllegalArgumentException("Byte array is null");
        }
        if (length == 0) {
            throw new IllegalArgumentException("Length can not be 0");
        }
        if ((startPos + length) > bs.length) {
            throw new IllegalArgumentException("Byte array is smaller than requested length");
        }

        long value = 0L;
        for (int i = startPos; i < startPos + length; ++i) {
            value = (value << 8) | (bs[i] & 0xFF);
        }
        return value;
    }

    //
    //  Public helper - utilities BS - CS - String
    //

    /**
     * Converts bytes to chars.
     * 
     * @param bs byte array
     * @return char array
     */
    public static char[] bytesToChars(final byte[] bs) {
        char[] cs = new char[bs.length * 2];
        int j = 0;
        for (int i = 0; i < bs.length; i++) {
            cs[j++] = b2c((byte) ((bs[i] >> 4) & 0xF));
            cs[j++] = b2c((byte) (bs[i] & 0xF));
        }
        return cs;
    }

    /**
     * Converts chars to bytes.
     * 
     * @param cs character array
     * @return byte array
     */
    public static byte[] charsToBytes(final char[] cs) {
        if ((cs.length % 2) != 0) {
            throw new IllegalArgumentException("Invalid chars");
        }
        byte[] bs = new byte[cs.length / 2];
        int j = 0;
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) (c2b(cs[j++]) << 4);
            bs[i] |= c2b(cs[j++]);
        }
        return bs;
    }

    /**
     * Converts a byte array to string representation.
     * 
     * @param bs byte array, may be null
     * @return string representation, or null
     */
    @Nullable
    public static String bsToString(@Nullable final byte[] bs) {
        return (bs == null) ? null : bsToString(bs, false);
    }

    /**
     * Converts a byte array to string representation, while optionally add spaces between bytes.
     * 
     * @param bs byte array, may be null
     * @param spaced whether or not spaces are added between bytes
     * @return string representation, or null
     */
    @Nullable
    public static String bsToString(@Nullable final byte[] bs, final boolean spaced) {
        return (bs == null) ? null : csToString(bytesToChars(bs), spaced);
    }

    /**
     * Converts a char array to string representation, with optional space character between char pairs.
     * 
     * @param cs char array, may be null
     * @param spaced whether or not spaces are added between char pairs
     * @return string representation, or null
     */
    @Nullable
    public static String csToString(@Nullable final char[] cs, final boolean spaced) {
        if (cs == null) {
            return null;
        }

        if (spaced) {
            // Optionally add spaces
            final int len = cs.length;
            final int size = Math.max(0, len + (len / 2) - 1);
            final char[] bsWithSpaces = new char[size];
            for (int i = 0, j = 0; i < len; j++, i++) {
                bsWithSpaces[j++] = cs[i];
                bsWithSpaces[j++] = cs[++i];
                if ((i + 1) < len) {
                    bsWithSpaces[j] = ' ';
                }
            }
            return new String(bsWithSpaces);
        }

        return new String(cs);
    }

    /**
     * Null safe.
     * 
     * @see #bsToString(byte[], boolean)
     * @param bs bytes
     * @param spaced whether or not spaces are added between bytes
     * @return string representation, or empty string if null or length=0
     */
    public static String nullSafeBsToString(@Nullable final byte[] bs, final boolean spaced) {
        return ((bs == null) || (bs.length == 0)) ? "" : bsToString(bs, spaced);
    }

    /**
     * Parse a string to get byte array
     * 
     * @param s The string to parse
     * @return The byte array
     */
    public static byte[] stringToBytes(final String s) {
        return charsToBytes(s.toCharArray());
    }

    //
    // Public helpers - byte concatenation
    //

    /**
     * Concatenates a list of byte arrays.
     * 
     * @param list byte arrays
     * @return one big byte array
     */
    public static byte[] concatByteArrays(final List<byte[]> list) {

        int totalLength = 0;
        for (int i = 0; i < list.size(); i++) {
            totalLength += list.get(i).length;
        }

        byte[] result = new byte[totalLength];
        int currentIndex = 0;
        for (int j = 0; j < list.size(); j++) {
            System.arraycopy(list.get(j), 0, result, currentIndex, list.get(j).length);
            currentIndex += list.get(j).length;
        }

        return result;
    }

    //
    // Helpers - modification of length, justification
    //

    /**
     * Creates a justified byte array out of an input array.
     * 
     * @param input the input array.
     * @param minLen the minimum length required of the justified array to be output.
     * @param maxLen the maximum length required of the justified array to be output.
     * @param rightJustified if true, the input array will be right-justified. If false it will be
     *        left-justified.
     * @return the input array itself if no lengths out of bounds, or a justified copy of it
     */
    static byte[] createJustifiedBs(final byte[] input, final int minLen, final int maxLen,
                                    final boolean rightJustified) {
        final int length = input.length;
        if (((minLen == 0) && (maxLen == 0)) || ((minLen <= length) && ((length <= maxLen) || (maxLen == 0)))) {
            return input;
        }
        if (length < minLen) {
            final byte[] bs = new byte[minLen];
            for (int i = 0; i < minLen; i++) {
                bs[i] = 0;
            }
            if (rightJustified) {
                // Fill in backwards starting from end
                for (int i = 1; i <= length; i++) {
                    bs[minLen - i] = input[input.length - i];
                }
            } else {
                // left justify the input array in the output byte array
                for (int i = 0; i < length; i++) {
                    bs[i] = input[i];
                }
            }
            return bs;
        } else if (length > maxLen) {
            final byte[] bs = new byte[maxLen];
            if (rightJustified) {
                // Fill in backwards starting from end
                for (int i = 1; i <= maxLen; i++) {
                    bs[maxLen - i] = input[length - i];
                }
            } else {
                // left justify the input array in the output byte array
                for (int i = 0; i < maxLen; i++) {
                    bs[i] = input[i];
                }
            }
            return bs;
        }
        return null;
    }

    //
    // Some low-level conversion helper methods
    //

    /**
     * Converts a signed byte to an unsigned int.
     * 
     * @param b signed byte
     * @return unsigned int
     */
    public static int byteToInt(final byte b) {
        int value = b; // Start with the signed value
        if ((value & 0x80) == 0x80) {
            // Map negative values to 128..255
            value &= 0x7f;
            value += 128;
        }
        return value;
    }

    /**
     * Converts a HEX nibble to a byte.
     * 
     * @param hex HEX nibble
     * @return Byte array
     */
    static byte c2b(char hex) {
        if ('0' <= hex && hex <= '9') {
            return (byte) (hex - '0');
        }
        if ('A' <= hex && hex <= 'F') {
            return (byte) (hex - 'A' + 10);
        }
        if ('a' <= hex && hex <= 'f') {
            return (byte) (hex - 'a' + 10);
        }

        throw new IllegalArgumentException("Character '" + hex + "' is no hex char!");
    }

    /**
     * Converts a HEX nibble to a byte.
     * 
     * @param b HEX nibble
     * @return char
     */
    static char b2c(final byte b) {
        if (0 <= b && b < 10) {
            return (char) ('0' + b);
        }

        if (9 < b && b < 16) {
            return (char) ('A' + b - 10);
        }

        throw new IllegalArgumentException("Byte '" + b + "' is no right justified hex nibble!");
    }
}
