package com.fenvevo.readerlib.garnetec.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The get-device-info response: [length][seq][01 01][status][TLV C1..CE], as the reader's response arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class GarneTecDeviceInfoTest {

    /** The response as the device gets it from the transport: without the frame. */
    private static ReaderResponse response(String payloadHex) {
        byte[] payload = HexUtils.stringToBytes(payloadHex);
        byte[] raw = Utils.concatByteArrays(Utils.getBlockLengthBytes(payload.length), new byte[]{9}, payload);
        return new ReaderResponse(Utils.removeFrame(Utils.getFramedCommand(raw, 9)));
    }

    private static ReaderParameters parameters(ReaderType type) {
        return new ReaderParameters.Builder().setReaderType(type).setConnectionMode(ConnectionMode.BLUETOOTH_SMART).create();
    }

    @Test
    public void tagsBecomeVersionsSerialAndBattery() {
        GarneTecDeviceInfo info = new GarneTecDeviceInfo(response("01010000"
                + "C10401022408" + "C606504E2D303031" + "C70600000001E240" + "CB0101" + "CC0132" + "CE0402000100"
                + "DF0100"));

        assertEquals("PN-001", info.getPartNumber());
        assertEquals(50, info.getBatteryStatePercent());
        assertArrayEquals(new byte[]{1}, info.getLinkModuleState());
        assertNull(info.getEmvCfg());

        CardReaderDeviceInfo air = info.getCardReaderDeviceInfo(parameters(ReaderType.GARNETEC_AIR));
        assertEquals("1.2.36.8", air.getFirmwareVersionString());
        assertEquals(0x01022408, (int) air.getFirmwareVersionInt());
        assertEquals(0x02000100, (int) air.getBaseFirmwareVersion());
        assertEquals(String.format("%012d", 0x1E240L >> 2), air.getSerialNumber());
        assertEquals("air", air.getDeviceName());
        assertEquals(50, air.getBatteryLevel());

        CardReaderDeviceInfo gmx = info.getCardReaderDeviceInfo(parameters(ReaderType.GARNETEC_GMX));
        assertNull(gmx.getBaseFirmwareVersion());
        assertEquals("pin+", gmx.getDeviceName());
    }

    @Test
    public void unknownTagsLeaveNoValues() {
        GarneTecDeviceInfo info = new GarneTecDeviceInfo(response("01010000DF0101AA"));

        assertEquals(-1, info.getBatteryStatePercent());
        assertEquals("", com.fenvevo.readerlib.garnetec.util.GarneTecUtils.getFirmwareVersionAsString(info.getSvppSoftwareVersion()));
    }

    @Test
    public void unusableResponsesAreRejected() {
        assertThrows(GarneTecParseErrorException.class,
                () -> new GarneTecDeviceInfo(new ReaderResponse(HexUtils.stringToBytes("0004090101"))));
        // protected: length flag set, crypto header and MAC after the payload
        byte[] protectedResponse = Utils.concatByteArrays(response("01010000C10101").getBytes(), new byte[5]);
        protectedResponse[0] |= (byte) 0x80;
        assertThrows(GarneTecParseErrorException.class, () -> new GarneTecDeviceInfo(new ReaderResponse(protectedResponse)));
        assertThrows(GarneTecParseErrorException.class, () -> new GarneTecDeviceInfo(response("01010000C105AABB")));
    }
}
