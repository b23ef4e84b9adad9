/*
 * Joins byte arrays in order into one new array, summing their lengths first so the result is
 * allocated once; an empty outer array gives an empty result.
 */
package escpos;

public class ByteArrays {

    public static byte[] concat(byte[][] arguments) {
        int len = 0;
        for (int i = 0; i < arguments.length; i++) {
            len += arguments[i].length;
        }
        byte[] result = new byte[len];
        int pos = 0;
        for(int i = 0; i < arguments.length; i++) {
            for (int k = 0; k < arguments[i].length; k++) {
                result[pos++] = arguments[i][k];
            }
        }
        return result;
    }

}
