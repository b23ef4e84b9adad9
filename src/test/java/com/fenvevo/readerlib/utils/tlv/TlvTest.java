package com.fenvevo.readerlib.utils.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Vector;

import org.junit.Test;

/**
 * BER-TLV as the reader and the backend exchange it.
 */
public class TlvTest {

    private static byte[] bytes(String hex) {
        return HexUtils.stringToBytes(hex);
    }

    @Test
    public void nestedObjectsParseAndSerializeBack() {
        // E1 { 9F02 (6 bytes), 5A (8 bytes) }, C1 (2 bytes)
        byte[] data = bytes("E1139F02060000000012345A0847617390010100 10C1020102".replace(" ", ""));

        Vector<TlvObj> objects = Parser.parse(data);

        assertEquals(2, objects.size());
        TlvObj constructed = objects.get(0);
        assertFalse(constructed.isPrimitive());
        assertEquals(0xE1, constructed.getTagAsInteger());
        Vector<TlvObj> inner = ((ConstructedObject) constructed).getValueVector();
        assertEquals(0x9F02, inner.get(0).getTagAsInteger());
        assertArrayEquals(bytes("000000001234"), inner.get(0).getValueBytes());
        assertEquals(0x5A, Parser.findTagInVector(inner, 0x5A).getTagAsInteger());
        assertNull(Parser.findTagInVector(inner, 0x57));
        assertTrue(objects.get(1).isPrimitive());
        assertEquals(1, Parser.findTagPositionInVector(objects, 0xC1));

        byte[] serialized = HexUtils.concatByteArrays(java.util.Arrays.asList(objects.get(0).serialize(), objects.get(1).serialize()));
        assertArrayEquals(data, serialized);
    }

    @Test
    public void longLengthsUseTheLongForm() {
        byte[] value = new byte[200];
        value[199] = 0x55;
        PrimitiveObject object = new PrimitiveObject(0xC4, value);

        byte[] serialized = object.serialize();
        assertEquals("C481C8", HexUtils.bsToString(java.util.Arrays.copyOf(serialized, 3)));
        TlvObj parsed = Parser.parse(serialized).get(0);
        assertEquals(200, parsed.getValueLength());
        assertArrayEquals(value, parsed.getValueBytes());
    }

    @Test
    public void brokenTlvIsRejected() {
        assertThrows(GarneTecParseErrorException.class, () -> Parser.parse(new byte[0]));
        assertThrows(GarneTecParseErrorException.class, () -> Parser.parse(bytes("C1")));
        assertThrows(GarneTecParseErrorException.class, () -> Parser.parse(bytes("C10501")));
        assertThrows(GarneTecParseErrorException.class, () -> Parser.parse(bytes("C1020102"), 1, 4));
    }
}
