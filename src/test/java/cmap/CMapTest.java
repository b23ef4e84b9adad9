package cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class CMapTest {

    private static CMap oneAndTwoByteMap() {
        CMap cmap = new CMap();
        cmap.addCodeSpaceRange(new CodeSpaceRange(new byte[] {0x00}, new byte[] {(byte) 0x80}));
        cmap.addCodeSpaceRange(new CodeSpaceRange(new byte[] {(byte) 0x81, 0x40},
                new byte[] {(byte) 0xfe, (byte) 0xfe}));
        return cmap;
    }

    @Test
    public void splitsBytesIntoCodesAndMapsThem() throws IOException {
        CMap cmap = oneAndTwoByteMap();
        cmap.addCidMapping(5, 0x41);
        cmap.addCharRange((char) 0x8140, (char) 0x817e, 633);
        cmap.addCidMapping(7, 0x8141);
        cmap.addUnicodeMapping(new byte[] {0x20}, " ");

        InputStream in = new ByteArrayInputStream(new byte[] {0x41, (byte) 0x81, 0x42, 0x20});
        int first = cmap.readCode(in);
        int second = cmap.readCode(in);
        int third = cmap.readCode(in);

        assertEquals(0x41, first);
        assertEquals(0x8142, second);
        assertEquals(0x20, third);
        assertEquals(5, cmap.toCid(first));
        assertEquals(635, cmap.toCid(second));
        assertEquals(7, cmap.toCid(0x8141));
        assertEquals(0, cmap.toCid(0x42));
        assertEquals(" ", cmap.toUnicode(third));
        assertEquals(0x20, cmap.getSpaceCode());
    }

    @Test
    public void bytesOutsideEveryRangeAreRefused() {
        CMap cmap = oneAndTwoByteMap();
        InputStream in = new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xff});
        assertThrows(IOException.class, () -> cmap.readCode(in));
    }
}
