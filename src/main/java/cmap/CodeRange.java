/*
 * Maps a contiguous block of character codes onto a run of values starting at offset.
 */
package cmap;

/**
 * 字符范围编码
 */

class CodeRange {

    private final char start;
    private final char end;
    private final int offset;

    CodeRange(char start, char end, int offset) {
        super();
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    /**
     * 如果代码在范围内，返回按偏移映射后的值，否则为 -1。
     */
    public int mapCode(char code) {
        // Both ends are inclusive: start 0x20, end 0x7E and offset 1 map 0x41 to 1 + 0x21 = 34.
        if (start <= code && code <= end) {
            return offset + (code - start);
        }
        return -1;
    }

}
