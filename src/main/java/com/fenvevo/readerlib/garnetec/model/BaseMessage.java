/*
 * Parses one framed reader message into its fields and validates it, and offers static checks for
 * the frame parts. The constructor checks STX and derives the length from the header. It then
 * checks that ETX sits where that length predicts and reads the sequence number, plus either the
 * random server number (protected) or the module and command ids (unprotected). Next it copies the
 * payload, extracts the protocol or command status and finally verifies CRC16; each failed check
 * throws GarneTecParseErrorException. After construction the instance is read-only, and the is...
 * predicates classify it by module id, command id and status.
 */
package com.fenvevo.readerlib.garnetec.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.CRC16;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base message for scheme: [STX Length SequenceNumber [Payload] CRC16 ETX]
 */
public class BaseMessage {
    /**
     * Status response codes
     */
    public static final int ACK_STATUS = 0x0000;
    public static final int NACK_STATUS = 0xFFF8;
    private static final int MODULE_ID_UNSOLICITED_MESSAGE = 0x81;
    private static final int MODULE_ID_GENERAL_ERROR = 0x80;
    private static final int COMMAND_ID_INVALID = 0x00;
    private static final int INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE_ERROR = 0xFF25;

    public static final int MAX_MSG_LENGTH = 2048;

    /**
     * Header is 3 bytes [STX Length]
     */
    public static final int HEADER_LENGTH = 3;
    public static final int STX_LENGTH = 1;

    /**
     * ETX is 1 byte and is the last byte right after the crc
     */
    public static final int ETX_LENGTH = 1;

    public static final int SEQUENCE_NUMBER_LENGTH = 1;
    public static final int MODULE_ID_LENGTH = 1;
    public static final int COMMAND_ID_LENGTH = 1;

    public static final int MAC_LENGTH = 4;
    public static final int CRC16_LENGTH = 2;
    public static final int CRYPTO_HEADER_LENGTH = 1;

    /**
     * Start of message
     */
    public static final byte STX = 2;

    /**
     * End of message
     */
    public static final byte ETX = 3;

    private CRC16 mCRC16;
    private final byte[] mPayload;
    private final byte[] mBytes;
    /**
     * Length taken from the header: the count of bytes after the sequence number up to the CRC,
     * not counting the crypto header and MAC of protected frames; e.g. 6 puts the CRC at indices
     * 10–11 and ETX at 12 for an unprotected frame.
     */
    private int mLength;
    private int mSequenceNumber;
    private int mRandomServerNumber;
    private int mModuleId;
    private int mCommandId;
    private int mProtocolStatus;
    private int mCommandStatus;
    private final boolean mIsProtectedMessage;
    public static final String DEFAULT_SEQUENCE_NUMBER = "FF";

    protected BaseMessage(byte[] bytes) {
        this(bytes, true);
    }

    /**
     * Clears the two flag bits of the first header byte and returns the encoded length
     */
    public static int calculateLengthForHeaderBytes(byte[] rawData) {
        // Modifies the caller's array in place: bits 0x80 and 0x40 of the first byte are cleared
        // before the two bytes are read as a big-endian unsigned 16-bit value; e.g. {0xC1, 0x02}
        // becomes {0x01, 0x02} and returns 258.
        final int ProtectedMsgSTXBitMask = 0x80;
        // clear flag bits to get length
        rawData[0] = (byte) (rawData[0] & ~ProtectedMsgSTXBitMask);
        rawData[0] = (byte) (rawData[0] & ~0x40);
        return Utils.unsignedByte(rawData[0]) * 256 + Utils.unsignedByte(rawData[1]);
    }

    /**
     * Checks that CRC16 matches the bytes
     */
    public static boolean checkCRC(long crc16, byte[] bytes, int length, boolean isProtected) {
        //length either of unprotected or protected message
        int crc16Offset = HEADER_LENGTH
                + STX_LENGTH
                + length
                + (isProtected ? CRYPTO_HEADER_LENGTH + MAC_LENGTH : 0);

        // The CRC starts after STX, the two length bytes, the sequence number and the payload,
        // plus the crypto header and MAC when protected; e.g. length 6 unprotected gives offset 3
        // + 1 + 6 = 10.
        byte[] crcArray = new byte[CRC16_LENGTH];

        System.arraycopy(bytes, crc16Offset, crcArray, 0, CRC16_LENGTH);

        // ByteBuffer reads big-endian by default, and the mask turns the signed short into 0–65535
        // so it can equal the long CRC value.
        int receivedCrc16 = ByteBuffer.wrap(crcArray).getShort() & 0xffff;
        if (crc16 == receivedCrc16) {
            return true;
        } else {
            Log.e("CRC Mismatch: Calculated" + Long.toHexString(crc16) + " Received " + Integer.toHexString(receivedCrc16));
            return false;
        }
    }

    public static boolean checkLengthAndETX(byte[] bytes, int expectedMessageLength, boolean isProtected) {
        // ETX follows the two CRC bytes, so for length 6 unprotected it must be at index 12; a
        // protected frame adds five bytes, giving 17.
        int expectedETXPosition = HEADER_LENGTH + STX_LENGTH + expectedMessageLength + (isProtected ? CRYPTO_HEADER_LENGTH + MAC_LENGTH : 0) + CRC16_LENGTH;

        // Throws instead of returning false when the array is too short to hold the ETX, which
        // also keeps the index on the next check in range.
        if (expectedETXPosition >= bytes.length) {
            throw new GarneTecParseErrorException("Message Underrun. Expected ETX position: "
                    + expectedETXPosition + ", message length: " + bytes.length);
        }

        return bytes[expectedETXPosition] == ETX;
    }

    public static boolean checkSTX(byte[] bytes) {
        if (bytes[0] == STX) {
            return true;
        }
        return false;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    public CRC16 getCRC16() {
        return mCRC16;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public int getLength() {
        return mLength;
    }

    public int getLengthWithoutFrame() {
        return mBytes.length - STX_LENGTH - CRC16_LENGTH - ETX_LENGTH;
    }

    public int getModuleId() {
        return mModuleId;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public int getRandomServerNumber() {
        return mRandomServerNumber;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public boolean isAck() {
        // Only a protocol status response (module 0x80, command 0x01) can be an ACK; its status
        // comes from payload bytes 2–3.
        return isProtocolStatusResponse() && mProtocolStatus == ACK_STATUS;
    }

    public boolean isGeneralError() {
        return mCommandId == COMMAND_ID_INVALID && mModuleId == MODULE_ID_GENERAL_ERROR;
    }

    public boolean isInvalidSequenceNumberInProtectedMode() {
        return isGeneralError() && mCommandStatus == INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE_ERROR;
    }

    public boolean isLoadFileResponse() {
        return mModuleId == 2 && mCommandId == 9;
    }

    public boolean isNack() {
        return isProtocolStatusResponse() && mProtocolStatus == NACK_STATUS;
    }

    public boolean isNotAllowedError() {
        return mCommandStatus == 0xFF4D;
    }

    public boolean isProtectedMessage() {
        return mIsProtectedMessage;
    }

    public boolean isProtocolStatusResponse() {
        return mModuleId == 0x80 && mCommandId == 0x01;
    }

    public boolean isRecoverableError() {
        // Only load file responses (module 2, command 9) can be recoverable, and only with status
        // 0xFFFB or 0xFF4D; every other message returns false.
        if (isLoadFileResponse()) {
            return mCommandStatus == 0xFFFB || mCommandStatus == 0xFF4D;
        }
        return false;
    }

    public boolean isUnsolicitedMessage() {
        return !mIsProtectedMessage && mModuleId == MODULE_ID_UNSOLICITED_MESSAGE;
    }

    @Override
    public String toString() {
        return "BaseMessage{" +
                "mLength=" + mLength +
                ", mSequenceNumber=" + mSequenceNumber +
                ", mModuleId=" + mModuleId +
                ", mCommandId=" + mCommandId +
                ", mCRC16=" + mCRC16 +
                ", mPayload=" + Arrays.toString(mPayload) +
                ", mBytes=" + Arrays.toString(mBytes) +
                ", mProtocolStatus=" + mProtocolStatus +
                ", mCommandStatus=" + mCommandStatus +
                ", mRandomServerNumber=" + mRandomServerNumber +
                ", mIsProtectedMessage=" + mIsProtectedMessage +
                '}';
    }

    /**
     * inputBytesEqualsMat false makes the constructor add the frame with Utils.addFrame before
     * parsing, while true parses the bytes as given; null or empty input, a missing STX, a
     * length/ETX mismatch or a CRC mismatch each throw GarneTecParseErrorException.
     */
    public BaseMessage(byte[] bytes, boolean inputBytesEqualsMat) {
        if (bytes == null || bytes.length == 0) {
            throw new GarneTecParseErrorException("Empty message");
        }
        // Protection is decided from the bytes as passed in, before any frame is added.
        mIsProtectedMessage = Utils.isProtected(bytes, inputBytesEqualsMat);
        final int cryptoHeaderLength = mIsProtectedMessage ? CRYPTO_HEADER_LENGTH : 0;
        final int macLength = mIsProtectedMessage ? MAC_LENGTH : 0;

        // Add the frame to the response buffer in case it is not yet contained, so the parsing routines work properly
        if (!inputBytesEqualsMat) {
            bytes = Utils.addFrame(bytes);
        }
        mBytes = bytes;

        if (!checkSTX(bytes)) {
            throw new GarneTecParseErrorException("No STX found.");
        }

        mLength = Utils.getPayloadLengthForFramedMessageFromHeader(bytes);
        if (!checkLengthAndETX(bytes, mLength, mIsProtectedMessage)) {
            throw new GarneTecParseErrorException("Length mismatch. Expected ETX at : 1" + mLength + "2");
        }

        mSequenceNumber = Utils.unsignedByte(bytes[HEADER_LENGTH]);

        if (mIsProtectedMessage) {
            mRandomServerNumber = Utils.unsignedByte(bytes[HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH]);
        } else {
            mModuleId = Utils.unsignedByte(bytes[HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH]);
            mCommandId = Utils.unsignedByte(bytes[HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH + MODULE_ID_LENGTH]);
        }

        // Set Payload
        mPayload = new byte[mLength];
        // The payload starts at index 4, right after the sequence number, so for unprotected
        // frames payload[0] is the module id and payload[1] the command id; for protected frames
        // it begins with the random server number byte.
        System.arraycopy(bytes, HEADER_LENGTH + SEQUENCE_NUMBER_LENGTH, mPayload, 0, mLength);
        // A protocol status response must carry at least four payload bytes, since bytes 2–3 are
        // read here without a length check; other messages read the command status from the same
        // offsets only when more than three bytes exist.
        if (isProtocolStatusResponse()) {
            mProtocolStatus = Utils.unsignedByte(mPayload[2]) * 256 + Utils.unsignedByte(mPayload[3]);
        } else if (mPayload.length > 3) {
            //in response of commands there should be a command status
            int offset = 2;
            mCommandStatus = Utils.unsignedByte(mPayload[offset]) * 256 + Utils.unsignedByte(mPayload[offset + 1]);
        }

        // Runs last, after the fields are parsed, starting at index 1 and covering the length
        // bytes, sequence number, payload and any crypto header and MAC, so it stops just before
        // the CRC.
        mCRC16 = new CRC16();
        mCRC16.update(bytes,
                STX_LENGTH,
                cryptoHeaderLength + HEADER_LENGTH + mLength + macLength);

        if (!checkCRC(mCRC16.getValue(), bytes, mLength, mIsProtectedMessage)) {
            throw new GarneTecParseErrorException("CRC16 mismatch");
        }
    }
}
