package com.fenvevo.readerlib.garnetec.util;

import java.io.ByteArrayOutputStream;

public class BtSmartGmxEncodeUtil {

    /**
     * @param in encoded data
     * @return decoded data
     */
    public static byte[] decode(byte[] in) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean prevCharIs0xE = false;

        for (int i = 0; i < in.length; i++) {

            if (prevCharIs0xE) {

                // 0xE, 0xE is the ETX
                if(in[i] != 0xE) {
                    out.write((byte) (in[i] & 0x0F));
                }
                prevCharIs0xE = false;
            }

            else if (in[i] == 0xC) {
                out.write(0x00);
            }

            else if (in[i] == 0xE) {
                prevCharIs0xE = true;
            }

            else {
                out.write(in[i]);
            }
        }

        return out.toByteArray();
    }

    /**
     * @param in  data to be encoded
     * @return encoded data
     */
    public static byte[] encode(final byte[] in) {
        return encode(in, false);
    }

    /**
     * Encodes the array of bytes for the BT SMART interface.
     *
     * @param in  data to be encoded
     * @param appendExtraETX whether an extra ETX is needed or not.
     * @return encoded data
     */
    public static byte[] encode(final byte[] in, final boolean appendExtraETX) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // C -> E, C
        // 8 -> E, 8
        // A -> E, A
        // D -> E, D
        // E -> E, E
        for (byte b : in) {
            switch (b) {
                case 0x00:
                    out.write(0xC);
                    break;
                case 0xC:
                case 0x8:
                case 0xA:
                case 0xD:
                case 0xE:
                    out.write(0xE);
                    out.write(b | 0xF0);
                    break;
                default:
                    out.write(b);
            }
        }

        out.write(0xE);
        if (appendExtraETX) {
            // extra ETX
            out.write(0xF);
        } else {
            // "ETX"
            out.write(0xE);
        }

        return out.toByteArray();
    }

}
