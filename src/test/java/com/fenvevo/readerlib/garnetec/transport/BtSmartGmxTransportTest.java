package com.fenvevo.readerlib.garnetec.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.garnetec.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Bluetooth Smart transport hands on of the messages it has put together.
 */
@RunWith(RobolectricTestRunner.class)
public class BtSmartGmxTransportTest {

    private final List<byte[]> mReceived = new ArrayList<>();

    @After
    public void stop() {
        CardReaderManager.destroy();
    }

    private static byte[] frame(int seq, String payloadHex) {
        byte[] payload = HexUtils.stringToBytes(payloadHex);
        return Utils.getFramedCommand(Utils.concatByteArrays(Utils.getBlockLengthBytes(payload.length),
                new byte[]{(byte) seq}, payload), seq);
    }

    @Test
    public void messagesAreDecodedAndOnlyTheFirstNackIsHandedOn() {
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), null, false);
        BtSmartGmxTransport transport = new BtSmartGmxTransport(RuntimeEnvironment.getApplication(), new TransportListener() {
            @Override public void onReceive(byte[] data) { mReceived.add(data); }
            @Override public void onMessageSent() { }
            @Override public void onTransportReady() { }
            @Override public void onTransportError() { }
            @Override public void onFatalTransportError() { }
            @Override public void onTransportDisconnected() { }
            @Override public void cancelInitTimeout() { }
            @Override public void installInitTimeout() { }
        }, new ReaderParameters.Builder()
                .setConnectionMode(ConnectionMode.BLUETOOTH_SMART)
                .setReaderType(ReaderType.GARNETEC_GMX)
                .setAddress("00:11:22:AA:BB:CC")
                .setBluetoothName("PIN+ 0001")
                .create());

        byte[] nack = frame(4, "8001FFF8");
        byte[] response = frame(4, "0101000000C10C");
        transport.onMessageComplete(BtSmartGmxEncodeUtil.encode(nack));
        transport.onMessageComplete(BtSmartGmxEncodeUtil.encode(nack));
        transport.onMessageComplete(BtSmartGmxEncodeUtil.encode(response));

        assertEquals(2, mReceived.size());
        assertArrayEquals(nack, mReceived.get(0));
        assertArrayEquals(response, mReceived.get(1));
        transport.cleanup();
    }
}
