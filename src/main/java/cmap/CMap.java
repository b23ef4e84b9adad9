/*
 * Holds a character map: code-space ranges that decide how many bytes form one code, plus tables
 * from codes to Unicode strings and to CIDs. It is filled through the package-private add methods
 * and merge. readCode splits a byte stream into codes, and toCid or toUnicode look those codes up.
 * The minimum and maximum code lengths follow the added ranges and bound how many bytes readCode
 * tries.
 */
package cmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字符映射表
 */

public class CMap {

    private final List<CodeSpaceRange> codeSpaceRanges;
    private final Map<Integer, String> codeToUnicode;
    private final Map<Integer, Integer> codeToCid;
    private final List<CodeRange> charRanges;
    /**
     * Largest code length across the ranges; it starts at 0 and sizes the buffer in readCode.
     */
    private int maxCodeLength;
    /**
     * Starts at 4 and can only fall as ranges are added.
     */
    private int minCodeLength;
    private int wMode = 0;
    private String name = null;
    private String registry = null;
    private String ordering = null;
    /**
     * Stays -1 until a code maps to a single space; the last such mapping wins.
     */
    private int spaceCode = -1;

    /**
     * 构造函数
     */
    CMap() {
        super();
        codeSpaceRanges = new ArrayList<CodeSpaceRange>();
        codeToUnicode = new HashMap<Integer, String>();
        codeToCid = new HashMap<Integer, Integer>();
        charRanges = new ArrayList<CodeRange>();
        minCodeLength = 4;
    }

    /**
     * 将字节数组中从 offset 开始的 length 个字节按大端序转换为整数。
     */
    private int bytesToInt(byte[] value, int offset, int length) {
        int result = 0;
        for (int ii = 0; ii < length; ii++) {
            // Adding 256 and taking the remainder turns a signed byte into 0..255 (e.g. -1 becomes
            // 255); past four bytes, the earliest bytes shift out of the int.
            int b = (value[offset + ii] + 256) % 256;
            result <<= 8;
            result |= b;
        }
        return result;
    }

    /**
     * Same big-endian packing as bytesToInt, always starting at index 0.
     */
    private int bytesToCode(byte[] value, int length) {
        int result = 0;
        for (int ii = 0; ii < length; ii++) {
            int b = (value[ii] + 256) % 256;
            result <<= 8;
            result |= b;
        }
        return result;
    }

    /**
     * The arguments arrive cid first but are stored keyed by code.
     */
    void addCidMapping(int cid, int code) {
        codeToCid.put(code, cid);
    }

    void addCharRange(char start, char end, int cid) {
        charRanges.add(new CodeRange(start, end, cid));
    }

    void addUnicodeMapping(byte[] code, String unicode) {
        int intCode = bytesToInt(code, 0, code.length);
        codeToUnicode.put(intCode, unicode);
        if (" ".equals(unicode)) {
            spaceCode = intCode;
        }
    }

    void addCodeSpaceRange(CodeSpaceRange codeSpaceRange) {
        codeSpaceRanges.add(codeSpaceRange);
        maxCodeLength = Math.max(maxCodeLength, codeSpaceRange.getCodeLength());
        minCodeLength = Math.min(minCodeLength, codeSpaceRange.getCodeLength());
    }

    public String getName() {
        return name;
    }

    public String getOrdering() {
        return ordering;
    }

    public String getRegistry() {
        return registry;
    }

    public int getSpaceCode() {
        return spaceCode;
    }

    /**
     * 返回书写模式（WMode）。
     */
    public int getWMode() {
        return wMode;
    }

    public boolean hasCidMappings() {
        return !codeToCid.isEmpty() || !charRanges.isEmpty();
    }

    public boolean hasUnicodeMappings() {
        return !codeToUnicode.isEmpty();
    }

    public int readCode(InputStream input) throws IOException {
        byte[] bytes = new byte[maxCodeLength];
        input.read(bytes, 0, minCodeLength);
        // Starts at the shortest length, adds one byte at a time and returns the first length any
        // range accepts. With 1- and 2-byte ranges, one byte is tested first; if nothing matches,
        // a second byte is read and both are tested; if still nothing matches, an IOException is
        // thrown.
        int n = minCodeLength - 1;
        while (n < maxCodeLength) {
            n++;
            for (CodeSpaceRange codeSpaceRange : codeSpaceRanges) {
                if (codeSpaceRange.matches(bytes, n)) {
                    return bytesToCode(bytes, n);
                }
            }
            if (n < maxCodeLength) {
                // Reads the next byte only while a longer length remains to be tried.
                bytes[n] = (byte) input.read();
            }
        }
        throw new IOException("CMap is invalid");
    }

    public void setName(String value) {
        name = value;
    }

    public void setOrdering(String value) {
        ordering = value;
    }

    public void setRegistry(String value) {
        registry = value;
    }

    /**
     * Currently not implemented.
     */
    public void setSupplement(int supplement) {

    }

    /**
     * Currently not implemented.
     */
    public void setVersion(int version) {

    }

    public void setWMode(int value) {
        wMode = value;
    }

    /**
     * Currently not implemented.
     */
    public void setUseCMap(String cmap) {

    }

    @Override
    public String toString() {
        return name;
    }

    public int toCid(int code) {
        // Exact mappings win over ranges; ranges are tried in insertion order, the first hit wins,
        // and an unmapped code yields CID 0.
        Integer result = codeToCid.get(code);
        if (result != null) {
            return result;
        }
        for (CodeRange range : charRanges) {
            // The cast keeps only the low 16 bits of code.
            int cid = range.mapCode((char) code);
            if (cid != -1) {
                return cid;
            }
        }
        return 0;
    }

    public String toUnicode(int code) {
        return codeToUnicode.get(code);
    }

    void merge(CMap cmap) {
        // Ranges go through addCodeSpaceRange so the code lengths are recomputed. The other map's
        // entries overwrite equal keys here, and its char ranges are appended after this map's, so
        // existing ranges still match first in toCid.
        for (CodeSpaceRange codeSpaceRange : cmap.codeSpaceRanges) {
            addCodeSpaceRange(codeSpaceRange);
        }
        codeToUnicode.putAll(cmap.codeToUnicode);
        codeToCid.putAll(cmap.codeToCid);
        charRanges.addAll(cmap.charRanges);
    }

}
