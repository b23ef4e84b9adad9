/*
 * A code-space range of a CMap: codes of one length whose every byte lies between the bytes of
 * start and end (unsigned, both ends inclusive).
 */
package cmap;

class CodeSpaceRange {

    private final byte[] start;
    private final byte[] end;

    CodeSpaceRange(byte[] start, byte[] end) {
        this.start = start;
        this.end = end;
    }

    int getCodeLength() {
        return end.length;
    }

    /**
     * Whether the first codeLength bytes of code form a code of this range.
     */
    boolean matches(byte[] code, int codeLength) {
        if (codeLength != end.length) {
            return false;
        }
        for (int i = 0; i < codeLength; i++) {
            int b = code[i] & 0xff;
            if (b < (start[i] & 0xff) || b > (end[i] & 0xff)) {
                return false;
            }
        }
        return true;
    }
}
