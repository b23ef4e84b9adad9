/*
 * Decodes a device-information response into raw byte fields and builds a CardReaderDeviceInfo
 * from them. The constructor keeps the ReaderResponse and hands its bytes to parseMessage.
 * parseMessage adds a frame when the first byte is not STX and rejects short, protected or
 * length/ETX-mismatched messages with GarneTecParseErrorException. It then cuts the TLV block out
 * with stripHeader and stripPostfix. Each known tag from 0xC1 to 0xCE fills one field, and fields
 * whose tag is absent stay null; getCardReaderDeviceInfo and the getters read these fields without
 * further parsing.
 */
package com.fenvevo.readerlib.garnetec.model;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.util.GarneTecUtils;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.tlv.Parser;
import com.fenvevo.readerlib.utils.tlv.TlvObj;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Holds device information as it is returned by Pin Plus devices.
 */
public class GarneTecDeviceInfo {
    /**
     * Tags of the TLV entries this class reads; parseMessage maps each to one field, and the
     * mapping does not follow the field order, e.g. 0xC2 fills the EMV L1 kernel version and 0xCE
     * the base firmware version.
     */
    private static final int C1_TAG = 0xC1;
    private static final int C2_TAG = 0xC2;
    private static final int C3_TAG = 0xC3;
    private static final int C4_TAG = 0xC4;
    private static final int C5_TAG = 0xC5;
    private static final int C6_TAG = 0xC6;
    private static final int C7_TAG = 0xC7;
    private static final int C8_TAG = 0xC8;
    private static final int C9_TAG = 0xC9;
    private static final int CA_TAG = 0xCA;
    private static final int CB_TAG = 0xCB;
    private static final int CC_TAG = 0xCC;
    private static final int CD_TAG = 0xCD;
    private static final int CE_TAG = 0xCE;

    /**
     * Shortest message that can carry meaningful device information.
     */
    private final static int MIN_MESSAGE_LENGTH = 11;
    private final ReaderResponse mReaderResponse;
    private byte[] mSvppSoftwareVersion;
    private byte[] mBaseFirmwareVersion;
    private byte[] mEmvl1KernelVersion;
    private byte[] mEmvl2KernelVersion;
    private byte[] mEmvCfg;
    private byte[] mAtmelSerialNumber;
    private String mPartNumber;
    private byte[] mTerminalSerialNumber;
    private byte[] mDisplayTextVersion;
    private byte[] mTrxState;

    private byte[] mMaxPayloadSize;
    private byte[] mLinkModuleState;
    private byte[] mBatteryState;
    private byte[] mAutomaticPowerOffTimeout;

    /**
     * Parsing happens inside the constructor, so a malformed response surfaces as a
     * GarneTecParseErrorException here and no instance is created.
     */
    public GarneTecDeviceInfo(ReaderResponse response) {
        mReaderResponse = response;
        parseMessage(response.getBytes());
    }

    private void parseMessage(byte[] bytes) {
        // Message too short to have meaningful information
        if (bytes.length < MIN_MESSAGE_LENGTH) {
            // The check runs on the bytes as received, before any frame is added; an input of
            // exactly 11 framed bytes leaves an empty TLV block once 8 leading and 3 trailing
            // bytes are stripped.
            throw new GarneTecParseErrorException("Message too short to have meaningful information", bytes);
        }

        // Unlike BaseMessage, framing here is decided by looking at the first byte rather than by
        // a caller flag.
        if (bytes[0] != BaseMessage.STX) {
            bytes = Utils.addFrame(bytes);
        }
        // Called with true because the bytes are framed at this point; protected messages are
        // rejected rather than decoded.
        if (Utils.isProtected(bytes, true)) {
            throw new GarneTecParseErrorException("Cannot parse protected message", bytes);
        }
        int payloadLength = Utils.getPayloadLengthForFramedMessageFromHeader(bytes);
        // Passing false means no crypto header or MAC is expected, so ETX must sit at 3 + 1 +
        // payloadLength + 2.
        if (!BaseMessage.checkLengthAndETX(bytes, payloadLength, false)) {
            throw new GarneTecParseErrorException("Length mismatch. Expected ETX at : 1" + payloadLength + "2",
                    bytes);
        }

        // Under the BaseMessage layout, indices 0–7 hold STX, two length bytes, the sequence
        // number, module id, command id and two status bytes, so the TLV data starts at index 8.
        byte[] tlvPayload = stripHeader(bytes);
        // Drops the two CRC bytes and ETX; e.g. a 20-byte framed message leaves TLV bytes 8 to 16,
        // nine in all.
        tlvPayload = stripPostfix(tlvPayload);
        // An empty block leaves every field null and is not an error.
        if (tlvPayload.length == 0) {
            return;
        }

        // When a tag appears twice, the later value overwrites the earlier; unknown tags are
        // skipped.
        for (TlvObj obj : Parser.parse(tlvPayload)) {
            switch (obj.getTagAsInteger()) {
                case C1_TAG:
                    mSvppSoftwareVersion = obj.getValueBytes();
                    break;
                case C2_TAG:
                    mEmvl1KernelVersion = obj.getValueBytes();
                    break;
                case C3_TAG:
                    mEmvl2KernelVersion = obj.getValueBytes();
                    break;
                case C4_TAG:
                    mEmvCfg = obj.getValueBytes();
                    break;
                case C5_TAG:
                    mAtmelSerialNumber = obj.getValueBytes();
                    break;
                case C6_TAG:
                    try {
                        // If the charset is rejected, the error is only logged and the part number
                        // stays null.
                        mPartNumber = new String(obj.getValueBytes(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e("Charset UTF-8 not supported");
                    }
                    break;
                case C7_TAG:
                    mTerminalSerialNumber = obj.getValueBytes();
                    break;
                case C8_TAG:
                    mDisplayTextVersion = obj.getValueBytes();
                    break;
                case C9_TAG:
                    mTrxState = obj.getValueBytes();
                    break;
                case CA_TAG:
                    mMaxPayloadSize = obj.getValueBytes();
                    break;
                case CB_TAG:
                    mLinkModuleState = obj.getValueBytes();
                    break;
                case CC_TAG:
                    mBatteryState = obj.getValueBytes();
                    break;
                case CD_TAG:
                    mAutomaticPowerOffTimeout = obj.getValueBytes();
                    break;
                case CE_TAG:
                    mBaseFirmwareVersion = obj.getValueBytes();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Strip off everything except the TLV encoded payload. TLV structure always starts at index 8
     * of the framed message.
     *
     * @param payload payload to strip
     * @return stripped payload
     */
    private static byte[] stripHeader(byte[] payload) {
        return Arrays.copyOfRange(payload, 8, payload.length);
    }

    /**
     * Strip off the information following the TLV encoding.
     *
     * @param payload payload to strip
     * @return stripped payload
     */
    private static byte[] stripPostfix(byte[] payload) {
        // Input shorter than three bytes would make the end index negative and copyOfRange throw;
        // the minimum-length check in parseMessage keeps it at three or more.
        return Arrays.copyOfRange(payload, 0, payload.length - (1 + 2));
    }

    public byte[] getAtmelSerialNumber() {
        return mAtmelSerialNumber;
    }

    public byte[] getAutomaticPowerOffTimeout() {
        return mAutomaticPowerOffTimeout;
    }

    /**
     * Returns the first byte as a signed Java byte, so 0x64 gives 100 while values from 0x80 up
     * come out negative; -1 means no battery entry was received.
     */
    public int getBatteryStatePercent() {
        if (mBatteryState != null && mBatteryState.length > 0) {
            return mBatteryState[0];
        }
        return -1;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo(ReaderParameters readerParameters) {
        // Battery, serial number and firmware come from the C-tag fields; the base firmware
        // integer and the "air" label are used only for GARNETEC_AIR, and every other reader type
        // gets null and "pin+".
        CardReaderDeviceInfo deviceInfo = new CardReaderDeviceInfo(
                CardReaderDevice.DeviceId.ID_GARNETEC,
                getBatteryStatePercent(),
                GarneTecUtils.getSerialNumberAsString(mTerminalSerialNumber),
                GarneTecUtils.getFirmwareVersionAsString(mSvppSoftwareVersion),
                GarneTecUtils.getFirmwareVersionInteger(mSvppSoftwareVersion),
                readerParameters.getReaderType() == ReaderType.GARNETEC_AIR
                        ? Integer.valueOf(GarneTecUtils.getFirmwareVersionInteger(mBaseFirmwareVersion))
                        : null,
                readerParameters.getReaderType() == ReaderType.GARNETEC_AIR ? "air" : "pin+",
                readerParameters.getReaderType(),
                readerParameters.getConnectionMode());

        return deviceInfo;
    }

    public byte[] getDisplayTextVersion() {
        return mDisplayTextVersion;
    }

    public byte[] getEmvCfg() {
        return mEmvCfg;
    }

    public byte[] getEmvl1KernelVersion() {
        return mEmvl1KernelVersion;
    }

    public byte[] getEmvl2KernelVersion() {
        return mEmvl2KernelVersion;
    }

    public byte[] getLinkModuleState() {
        return mLinkModuleState;
    }

    public byte[] getMaxPayloadSize() {
        return mMaxPayloadSize;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public ReaderResponse getReaderResponse() {
        return mReaderResponse;
    }

    public byte[] getSvppSoftwareVersion() {
        return mSvppSoftwareVersion;
    }

    public byte[] getTerminalSerialNumber() {
        return mTerminalSerialNumber;
    }

    public byte[] getTrxState() {
        return mTrxState;
    }

    public boolean isBornDevice() {
        // True only when the link module state entry exists and its first byte is 0; an absent or
        // empty entry gives false.
        return mLinkModuleState != null && mLinkModuleState.length > 0 && mLinkModuleState[0] == 0;
    }

    @Override
    public String toString() {
        // Firmware fields print as integers via GarneTecUtils, the rest as byte lists, and the
        // full ReaderResponse is appended last.
        return "GarneTecDeviceInfo{" +
                "mSvppSoftwareVersion=" + GarneTecUtils.getFirmwareVersionInteger(mSvppSoftwareVersion) +
                ", mBaseFirmwareVersion=" + GarneTecUtils.getFirmwareVersionInteger(mBaseFirmwareVersion) +
                ", mEmvl1KernelVersion=" + Arrays.toString(mEmvl1KernelVersion) +
                ", mEmvl2KernelVersion=" + Arrays.toString(mEmvl2KernelVersion) +
                ", mEmvCfg=" + Arrays.toString(mEmvCfg) +
                ", mAtmelSerialNumber=" + Arrays.toString(mAtmelSerialNumber) +
                ", mPartNumber='" + mPartNumber + '\'' +
                ", mTerminalSerialNumber=" + Arrays.toString(mTerminalSerialNumber) +
                ", mDisplayTextVersion=" + Arrays.toString(mDisplayTextVersion) +
                ", mTrxState=" + Arrays.toString(mTrxState) +
                ", mMaxPayloadSize=" + Arrays.toString(mMaxPayloadSize) +
                ", mLinkModuleState=" + Arrays.toString(mLinkModuleState) +
                ", mBatteryState=" + Arrays.toString(mBatteryState) +
                ", mAutomaticPowerOffTimeout=" + Arrays.toString(mAutomaticPowerOffTimeout) +
                ", mReaderResponse=" + mReaderResponse +
                '}';
    }

}
