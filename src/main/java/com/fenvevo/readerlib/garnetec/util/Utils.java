/*
 * Builds, inspects and strips the reader's frames: STX 0x02, a two-byte length, frame header and
 * payload, CRC16 and ETX 0x03. getFramedCommand wraps a raw command and CRC-protects everything
 * after the STX; removeFrame cuts the STX and the last three bytes off again. The card-status and
 * timeout checks frame unframed input first, so that their fixed offsets apply. Bit 0x80 of the
 * first length byte marks a protected message, which widens the CRC span by an MBZ byte plus four
 * more bytes. The class also concatenates arrays, encodes lengths and ints, and pairs commands
 * with timeouts.
 */
package com.fenvevo.readerlib.garnetec.util;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.CommandWithTimeout;
import com.fenvevo.readerlib.garnetec.model.BaseMessage;
import com.fenvevo.readerlib.garnetec.model.CardStatus;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    private Utils() {
    }

    /**
     * A sequence number of -1 leaves the frame header byte exactly as it is in the raw command.
     */
    public static byte[] addFrame(byte[] command) {
        return getFramedCommand(command, -1);
    }

    /**
     * Each of these checks frames the input when needed and builds a new CardStatus on every call.
     */
    public static boolean cardDetected(byte[] cardStatus, boolean isFramed) {
        return getCardStatus(cardStatus, isFramed).isChipCardAvailable();
    }

    public static boolean cardMute(byte[] cardStatus, boolean isFramed) {
        return getCardStatus(cardStatus, isFramed).isCardMute();
    }

    public static boolean cardStatusOk(byte[] cardStatus, boolean isFramed) {
        return getCardStatus(cardStatus, isFramed).isResponseStatusOk();
    }

    /**
     * Calling with no arrays gives an empty result, and a null element throws
     * NullPointerException.
     */
    public static byte[] concatByteArrays(byte[]... arrays) {
        // Determine the length of the result byte array
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }

        // create the result array
        byte[] result = new byte[totalLength];

        // copy the source arrays into the result array
        int currentIndex = 0;
        for (byte[] array : arrays) {
            for (byte anArray : array) {
                result[currentIndex++] = anArray;

            }
        }

        return result;
    }

    public static byte[] concatBytes(byte[] array, byte... a) {
        return concatByteArrays(array, a);
    }

    /**
     * The two bytes are big-endian and higher bits are dropped: 300 gives {0x01, 0x2C}, and 70000
     * gives {0x11, 0x70}.
     */
    public static byte[] getBlockLengthBytes(int length) {
        return new byte[]{
                (byte) (length >> 8),
                (byte) length};
    }

    /**
     * @param status received data, may be null
     * @return time in milliseconds
     */
    public static int getBrokenMessageTimeoutMS(byte[] status) {

        final int maxRemainingBytes = 2048;
        int remainingBytes = maxRemainingBytes;
        try {
            if (status != null) {
                // Remaining bytes = declared length - received + 12; for example, a declared 100
                // with 40 received gives 72 bytes, or 720 ms.
                int expectedLength = getPayloadLengthForFramedMessageFromHeader(status);
                remainingBytes = expectedLength - status.length + 12;
            }
        } catch (Exception e) {
            // If the header is too short or unreadable, the error is logged and the 2048-byte cap
            // is kept.
            Log.e("Could not determine message length", e);
        }

        // A negative count means more bytes arrived than were declared, so the full cap is used
        // instead.
        if (remainingBytes < 0) {
            remainingBytes = maxRemainingBytes;
        }

        final int timeoutPerByteMS = 10;
        // A null input or a fallback gives 2048 × 10 = 20480 ms, which is also the upper bound.
        return Math.min(remainingBytes, maxRemainingBytes) * timeoutPerByteMS;
    }

    private static CardStatus getCardStatus(byte[] status, boolean isFramed) {
        if (!isFramed) {
            status = addFrame(status);
        }
        return new CardStatus(status);
    }

    /**
     * @param firstBlock data received first from BT client
     * @return expected command header length, including frame header, these are: STX, {length}, {seq. # }
     */
    public static int getExpectedCommandHeaderPlusProtocolHeaderLength(byte[] firstBlock) {
        // The result is 4, or 5 when bit 0x80 of byte 1 is set (for example 0x81 gives 5); fewer
        // than two bytes gives -1.
        final int minCommandHeaderLength = 4; // STX, length (2 bytes), frame header
        if (firstBlock.length < 2) {
            return -1;
        }

        boolean isProtected = (firstBlock[1] & 0x80) == 0x80;

        int exchangeRequiredLength = minCommandHeaderLength + (isProtected ? 1 : 0); // possibly protocol level.
        return exchangeRequiredLength;
    }

    public static byte[] getFramedCommand(final byte[] commandRaw, final int frameSequenceNr) {
        /**
         * [0x02] [2 byte length] [1B frame_header] [XXX B apdu] [1 byte MBZ] [2 byte CRC] [ETX (0x03)]
         */

        boolean isProtected = isProtected(commandRaw, false);
        int mbzSize = isProtected ? 1 : 0;
        int additionalLengthForEncryptedCommand = isProtected ? 4 : 0;

        // STX + command + 2 byte CRC + ETX
        byte[] frame = new byte[commandRaw.length + 1 + 2 + 1];
        frame[0] = 2;
        System.arraycopy(commandRaw, 0, frame, 1, commandRaw.length);
        int length = getPayloadLengthForFramedMessageFromHeader(frame);

        // The sequence number overwrites the frame header byte before the CRC is computed, so the
        // CRC covers it; protected frames keep their original header.
        if (!isProtected && frameSequenceNr >= 0) {
            frame[3] = (byte) frameSequenceNr;
        }

        CRC16 crc16 = new CRC16();
        int crcDataLength = 3 + length + mbzSize + additionalLengthForEncryptedCommand;
        crc16.update(frame, 1, crcDataLength);
        byte[] chq = crc16.toByteArray();
        System.arraycopy(chq, 0, frame, crcDataLength + 1, chq.length);
        frame[crcDataLength + 3] = (byte) 3;
        return frame;
    }

    /**
     * Bytes 1 and 2 are read as the length whatever byte 0 holds; inputs shorter than three bytes
     * throw GarneTecParseErrorException.
     */
    public static int getPayloadLengthForFramedMessageFromHeader(byte[] headerBytes) {
        byte[] len = new byte[2];

        // the two length bytes follow the STX
        if (3 <= headerBytes.length) {
            System.arraycopy(headerBytes, 1, len, 0, 2);
            return BaseMessage.calculateLengthForHeaderBytes(len);
        } else {
            throw new GarneTecParseErrorException("Message too short. Does not contain two bytes for length. bytes.length: " + headerBytes.length);
        }
    }

    /**
     * The result is always four big-endian bytes, so 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToBytes(int val) {
        ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / 8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(val);
        return bb.array();
    }

    public static boolean isCommandStatusTimeout(byte[] commandResponse, boolean isFramed) {
        byte[] framed = commandResponse;
        if (!isFramed) {
            framed = addFrame(commandResponse);
        }
        // Frame bytes 6 and 7 must be 0xFF 0xFE; a frame shorter than eight bytes throws
        // ArrayIndexOutOfBoundsException.
        return unsignedByte(framed[6]) == 0xFF && unsignedByte(framed[7]) == 0xFE;
    }

    /**
     * For framed input the flag sits in byte 1 (after the STX), otherwise in byte 0; input too
     * short to hold that byte returns false, not an exception.
     */
    public static boolean isProtected(byte[] commandResponseBytes, boolean isFramed) {
        int ed2nBit = 0x80;
        int requiredBytes = (isFramed ? 1 : 0) + 1;
        if (commandResponseBytes.length < requiredBytes) {
            return false;
        } else {
            return (commandResponseBytes[(isFramed ? 1 : 0)] & ed2nBit) != 0;
        }
    }

    /**
     * The timeouts list must be at least as long as the commands list; extra timeouts are ignored,
     * and null entries are passed on unchanged.
     */
    public static List<CommandWithTimeout> merge(List<String> commands, List<Integer> timeouts) {
        List<CommandWithTimeout> result = new ArrayList<>();
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            Integer timeout = timeouts.get(i);
            result.add(new CommandWithTimeout(command, timeout));
        }
        return result;
    }

    public static byte[] removeFrame(byte[] responseFrame) {
        // The STX and the trailing CRC and ETX are dropped; an input under four bytes throws
        // NegativeArraySizeException.
        byte[] responseWithoutFrame = new byte[responseFrame.length - 4];
        System.arraycopy(responseFrame, 1, responseWithoutFrame, 0, responseWithoutFrame.length);
        return responseWithoutFrame;
    }

    /**
     * The result is true only when bytes 5 and 6 are both zero; input shorter than seven bytes
     * throws.
     */
    public static boolean responseSuccessful(byte[] respBytes) {
        /**

         ///////////////////////////////////////////////////////////////////
         [0x02] [2 byte length] [1B frame_header] [XXX B apdu] [1 byte MBZ] [2 byte CRC] [ETX (0x03)]
         [0x02][.............XXXXXXXXXXXXXXXXXXXXX../////////....///..../////////........][.]

         ///////////////////////////////////////////////////////////////////
         APDU:
         [1 byte CLA] [1B INS] [1B P1] [1B P2] [optional XXX payload]
         [CC][CC][CC][CC][/////////////////////////////////////////...]

         ///////////////////////////////////////////////////////////////////
         TLV:
         [XX TAG][XXX LENGTH FIELD][..VALUE..]............][0x02][XX TAG2][...VALUE2]...
         */

        // compare SW1 SW2
        return respBytes[5] == 0x0 && respBytes[6] == 0x0;
    }

    public static byte[] concatBytes(byte... bytes) {
        // Appending an empty array simply returns a fresh copy of the given bytes.
        return concatByteArrays(bytes, new byte[]{});

    }

    /**
     * Only the low 8 bits are kept, so 257 gives 1 and 255 gives (byte) -1.
     */
    public static byte newSequenceNumber(int sequenceCounter) {
        return (byte) sequenceCounter;
    }

    /**
     * Masking with 0xFF turns a signed byte back into 0..255, so (byte) 0xFF gives 255.
     */
    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }
}
