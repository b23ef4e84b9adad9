package com.fenvevo.readerlib.garnetec.comm;

class YouTransactorUtil {

    protected static final char[] ALPHANUMERIC = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F' };

    private static byte[] sBuffer = new byte['f' + 1]; // buffer for decoding

    static
    {
        for (int i = 0; i <= 'f'; i++) {
            sBuffer[i] = -1; // default value for non valid ascii characters
        }
        for (int i = '0'; i <= '9'; i++) {
            sBuffer[i] = (byte) (i - '0');
        }
        for (int i = 'A'; i <= 'F'; i++) {
            sBuffer[i] = (byte) (i - 'A' + 10);
        }
        for (int i = 'a'; i <= 'f'; i++) {
            sBuffer[i] = (byte) (i - 'a' + 10);
        }
    }

    static String encode(final byte[] data) {
        char[] out = new char[data.length * 3];

        for (int i = 0; i < data.length; ++i) {
            // take bits b1 b2 b3 b4 b5 b6 b7 b8 and split them into groups b1 b2 b3;b4 b5 b6;b7 b8
            // then convert these to alphaNumerical values ranging on [0-7]
            int quartet1 = data[i] & 7; // b1 b2 b3
            int quartet2 = (data[i] >> 3) & 7; // b4 b5 b6
            int quartet3 = (data[i] >> 6) & 3; // b7 b8

            out[i * 3] = ALPHANUMERIC[quartet1];
            out[i * 3 + 1] = ALPHANUMERIC[quartet2];
            out[i * 3 + 2] = ALPHANUMERIC[quartet3];
        }

        return new String(out);
    }

    static byte[] decodeTriplets(final String data) {
        int length = data.length();

        if (length % 3 != 0) {
            throw new IllegalArgumentException("data length must be a multiple of 3 [ size = " + length + "] ");
        }

        byte[] out = new byte[length / 3];
        int outOffset = 0;
        for (int i = 0; i < length; i += 3) {
            // keep the low bits of each digit value and shift them into place
            int b1 = hexValue(data.charAt(i)) & 7; // b1 b2 b3
            int b2 = (hexValue(data.charAt(i + 1)) << 3) & 0x38; // b4 b5 b6
            int b3 = (hexValue(data.charAt(i + 2)) << 6) & 0xC0; // b7 b8

            // we merge all these pieces to create a new one byte (8bits)
            out[outOffset] = (byte)(b1 | b2 | b3);
            outOffset++;
        }
        return out;
    }

    static byte[] decodeQuads(final String data) {
        int length = data.length();

        if (length % 4 != 0) {
            throw new IllegalArgumentException("data length must be a multiple of 4 : " + data + " " + length);
        }

        byte[] out = new byte[length / 4];
        int outOffset = 0;
        for (int i = 0; i < length; i += 4) {
            out[outOffset] = (byte)(hexValue(data.charAt(i)) & 3); // b1 b2
            out[outOffset] |= (byte)((hexValue(data.charAt(i + 1)) & 3) << 2 ); // b3 b4
            out[outOffset] |= (byte)((hexValue(data.charAt(i + 2)) & 3) << 4 ); // b5 b6
            out[outOffset] |= (byte)((hexValue(data.charAt(i + 3)) & 3) << 6 ); // b7 b8

            outOffset++;
        }
        return out;
    }

    private static int hexValue(char c) {
        if (c > 'f') {
            throw new IllegalArgumentException("Invalid hex character: " + c);
        }

        byte b1 = sBuffer[c];
        if (b1 < 0) {
            throw new IllegalArgumentException("Invalid hex character: " + c);
        }

        return b1;
    }
}
