package app.emv;

import java.util.Arrays;

/** Byte helpers of the MAC computation: hex text, slices and XOR. */
public class BlockCipherUtil {

    public static String toHex(byte[] b) {
        return HexUtil.toHexString(b, 0, b.length);
    }

    public static byte[] hexToBytes(String s) {
        return HexUtil.hexStringToBytes(s, s.length());
    }

    /** The bytes from index `from` up to, not including, `to`. */
    public static byte[] subBytes(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }
}
