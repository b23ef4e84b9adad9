/*
 * Formats byte arrays as uppercase hexadecimal, two digits per byte with an optional single space
 * between bytes, and strips trailing 'F' characters from strings.
 */
package app.emv;

public class HexUtils {
    public static final char[] HEX_CHARS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
    };

    private static void appendHexByte(StringBuffer sb, byte b){
        // The shift keeps the sign of a negative byte, but hexDigit masks to the low four bits:
        // for 0xAB, b >> 4 is -6, and -6 & 15 = 10 gives 'A'.
        sb.append(hexDigit(b >> 4));
        sb.append(hexDigit(b));
    }

    public static char hexDigit(int b) {
        return HEX_CHARS[b & 15];
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return bytesToHex(bytes, 0, bytes.length, true);
    }

    /**
     * limit is an exclusive end index, not a count. The byte at offset is written before the loop,
     * so the output has no leading space.
     */
    public static String bytesToHex(byte[] bytes, int offset, int limit, boolean hasSpace) {
        if (bytes == null)
            return null;
        if (bytes.length == 0)
            return "";

        StringBuffer buffer = new StringBuffer();
        appendHexByte(buffer, bytes[offset]);
        for (int i = offset+1; i < limit; ++i) {
            if (hasSpace)
                buffer.append(' ');
            appendHexByte(buffer, bytes[i]);
        }

        return buffer.toString();
    }

    public static String toHexString(byte[] bytes, boolean separator) {
        if (bytes == null) {
            return null;
        }
        return bytesToHex(bytes, 0, bytes.length, separator);
    }


    /**
     * Only uppercase 'F' is removed: "12F0FF" gives "12F0", and an all-'F' string gives an empty
     * one.
     */
    public static String stripTrailingPadding(String s){
        int p = s.length();
        while(p > 0 && s.charAt(p - 1) == 'F') p--;

        return s.substring(0, p);
    }
}
