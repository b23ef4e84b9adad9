package com.fenvevo.readerlib.garnetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvevo.readerlib.garnetec.model.BaseMessage;
import com.fenvevo.readerlib.garnetec.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.garnetec.util.ChunkUtil;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Whole reader messages out of the 20-byte Bluetooth Smart notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ReassemblyTest {

    private final List<byte[]> mMessages = new ArrayList<>();

    private static byte[] frame(int seq, String payloadHex) {
        byte[] payload = HexUtils.stringToBytes(payloadHex);
        return Utils.getFramedCommand(Utils.concatByteArrays(Utils.getBlockLengthBytes(payload.length),
                new byte[]{(byte) seq}, payload), seq);
    }

    @Test
    public void gmxEncodingRoundTripsThroughTheStream() {
        // payload with every byte the encoding escapes: 00, 08, 0A, 0C, 0D, 0E
        byte[] frame = frame(0x0E, "0101000000080A0C0D0E0E0E0102030405060708090A0B0C0D0E0F10");
        GmxInputCacheManager cache = new GmxInputCacheManager(mMessages::add);

        for (byte[] chunk : ChunkUtil.chunk(BtSmartGmxEncodeUtil.encode(frame), 20)) {
            cache.addChunk(chunk);
        }
        for (byte[] chunk : ChunkUtil.chunk(BtSmartGmxEncodeUtil.encode(frame(1, "80010000")), 3)) {
            cache.addChunk(chunk);
        }

        assertEquals(2, mMessages.size());
        byte[] decoded = BtSmartGmxEncodeUtil.decode(mMessages.get(0));
        assertArrayEquals(frame, decoded);
        new BaseMessage(decoded, true);
        assertArrayEquals(frame(1, "80010000"), BtSmartGmxEncodeUtil.decode(mMessages.get(1)));
    }

    @Test
    public void gmxNewEndOfMessageAddsOneByteAfterTheFrame() {
        byte[] frame = frame(2, "01010000");
        byte[] encoded = BtSmartGmxEncodeUtil.encode(frame, true);

        assertEquals("0E0F", HexUtils.bsToString(Arrays.copyOfRange(encoded, encoded.length - 2, encoded.length)));
        byte[] decoded = BtSmartGmxEncodeUtil.decode(encoded);
        assertArrayEquals(frame, Arrays.copyOf(decoded, frame.length));
        assertEquals(frame.length + 1, decoded.length);
    }

    @Test
    public void airMessagesAreCutByTheirLength() {
        byte[] first = frame(3, "0101000011223344556677889900AABBCCDDEEFF");
        byte[] second = frame(4, "80010000");
        byte[] stream = Utils.concatByteArrays(first, second);
        AirInputCacheManager cache = new AirInputCacheManager(mMessages::add);

        cache.addChunk(Arrays.copyOfRange(stream, 0, 2));
        assertEquals(0, mMessages.size());
        cache.addChunk(Arrays.copyOfRange(stream, 2, 20));
        assertEquals(0, mMessages.size());
        cache.addChunk(Arrays.copyOfRange(stream, 20, stream.length));

        assertEquals(2, mMessages.size());
        assertArrayEquals(first, mMessages.get(0));
        assertArrayEquals(second, mMessages.get(1));
    }

    @Test
    public void airResetDropsAPartialMessage() {
        byte[] frame = frame(5, "80010000");
        AirInputCacheManager cache = new AirInputCacheManager(mMessages::add);

        cache.addChunk(Arrays.copyOf(frame, 6));
        cache.reset();
        cache.addChunk(frame);

        assertEquals(1, mMessages.size());
        assertArrayEquals(frame, mMessages.get(0));
    }
}
