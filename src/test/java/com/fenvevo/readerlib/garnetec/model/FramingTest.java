package com.fenvevo.readerlib.garnetec.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvevo.readerlib.garnetec.GarneTecAdapter;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Frames [STX][length][sequence number][payload][CRC16][ETX] as the app builds them and as it reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    private static byte[] bytes(String hex) {
        return HexUtils.stringToBytes(hex);
    }

    @Test
    public void framedCommandReadsBackWithItsSequenceNumberAndFields() {
        byte[] frame = Utils.getFramedCommand(GarneTecAdapter.getCommandGetDeviceInfo(), 0x2A);

        assertEquals(BaseMessage.STX, frame[0]);
        assertEquals(BaseMessage.ETX, frame[frame.length - 1]);
        BaseMessage message = new BaseMessage(frame, true);
        assertEquals(0x2A, message.getSequenceNumber());
        assertEquals(0x11, message.getLength());
        assertEquals(1, message.getModuleId());
        assertEquals(1, message.getCommandId());
        assertFalse(message.isProtectedMessage());
        assertArrayEquals(bytes("2A0101C1C2C3C4C5C6C7C8C9CACBCCCDCECF"),
                java.util.Arrays.copyOfRange(Utils.removeFrame(frame), 2, 20));

        byte[] unframed = Utils.removeFrame(frame);
        assertEquals(0x2A, new BaseMessage(unframed, false).getSequenceNumber());
    }

    @Test
    public void everyChangedByteBreaksTheFrame() {
        byte[] frame = Utils.getFramedCommand(bytes("0006000101000011AA"), 3);
        for (int i = 3; i < frame.length - 1; i++) {
            byte[] changed = frame.clone();
            changed[i] ^= 0x40;
            assertThrows("byte " + i, GarneTecParseErrorException.class, () -> new BaseMessage(changed, true));
        }
    }

    @Test
    public void malformedFramesAreRejected() {
        byte[] frame = Utils.getFramedCommand(bytes("0004000101 0000".replace(" ", "")), 1);

        byte[] noStx = frame.clone();
        noStx[0] = 0x05;
        byte[] noEtx = frame.clone();
        noEtx[frame.length - 1] = 0x04;
        byte[] tooShort = java.util.Arrays.copyOf(frame, frame.length - 2);

        assertThrows(GarneTecParseErrorException.class, () -> new BaseMessage(new byte[0], true));
        assertThrows(GarneTecParseErrorException.class, () -> new BaseMessage(noStx, true));
        assertThrows(GarneTecParseErrorException.class, () -> new BaseMessage(noEtx, true));
        assertThrows(GarneTecParseErrorException.class, () -> new BaseMessage(tooShort, true));
        assertThrows(GarneTecParseErrorException.class, () -> Utils.getPayloadLengthForFramedMessageFromHeader(new byte[]{2, 0}));
    }

    @Test
    public void protocolAndCommandStatusesAreRecognised() {
        assertTrue(new BaseMessage(Utils.getFramedCommand(bytes("00040580010000"), 5), true).isAck());
        assertTrue(new BaseMessage(Utils.getFramedCommand(bytes("0004058001FFF8"), 5), true).isNack());
        BaseMessage generalError = new BaseMessage(Utils.getFramedCommand(bytes("0004058000FF25"), 5), true);
        assertTrue(generalError.isGeneralError());
        assertTrue(generalError.isInvalidSequenceNumberInProtectedMode());
        assertTrue(new BaseMessage(Utils.getFramedCommand(bytes("0004050101FF4D"), 5), true).isNotAllowedError());
        assertTrue(new BaseMessage(Utils.getFramedCommand(bytes("0004050209FFFB"), 5), true).isRecoverableError());
        assertFalse(new BaseMessage(Utils.getFramedCommand(bytes("0004050109FFFB"), 5), true).isRecoverableError());
        assertTrue(new BaseMessage(Utils.getFramedCommand(bytes("0003058105 02".replace(" ", "")), 5), true).isUnsolicitedMessage());

        byte[] ok = Utils.removeFrame(Utils.getFramedCommand(bytes("0004050101 0000".replace(" ", "")), 5));
        byte[] failed = Utils.removeFrame(Utils.getFramedCommand(bytes("00040501010001"), 5));
        assertTrue(Utils.responseSuccessful(ok));
        assertFalse(Utils.responseSuccessful(failed));
        assertTrue(Utils.isCommandStatusTimeout(bytes("00040501 01FFFE".replace(" ", "")), false));
        assertFalse(Utils.isCommandStatusTimeout(ok, false));
    }

    @Test
    public void protectedBitAndBrokenMessageWait() {
        assertTrue(Utils.isProtected(bytes("0280"), true));
        assertTrue(Utils.isProtected(bytes("80"), false));
        assertFalse(Utils.isProtected(bytes("0200"), true));
        assertEquals(0x0102, BaseMessage.calculateLengthForHeaderBytes(bytes("C102")));

        assertEquals(2048 * 10, Utils.getBrokenMessageTimeoutMS(null));
        // 0x10 bytes announced, 5 received: 16 - 5 + 12 bytes still to come, 10 ms each
        assertEquals((16 - 5 + 12) * 10, Utils.getBrokenMessageTimeoutMS(bytes("0200100101")));
    }
}
