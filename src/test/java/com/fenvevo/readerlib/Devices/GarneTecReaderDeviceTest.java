package com.fenvevo.readerlib.Devices;

import static com.fenvevo.readerlib.Devices.DeviceListener.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.garnetec.TransportController;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.GarneTecReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pinplusreader.PinPlusReader;

/**
 * A PIN+ reader attached, started and asked through the device, with the reader stand-in behind the transport.
 */
@RunWith(RobolectricTestRunner.class)
public class GarneTecReaderDeviceTest {

    @After
    public void stop() {
        if (CardReaderManager.getInstance() != null) {
            CardReaderManager.getInstance().stopDevice();
            CardReaderManager.destroy();
        }
    }

    private PinPlusReader mReader;

    private GarneTecReaderDevice attach(Map<Integer, byte[]> readerData) {
        CardReaderManager.Init(RuntimeEnvironment.getApplication(), EventBus.builder().build(), false);
        CardReaderManager manager = CardReaderManager.getInstance();
        List<CardReaderDevice> attached = new ArrayList<>();
        manager.setOnDeviceAttachedListener(attached::add);
        manager.attachGarneTecDevice(new ReaderParameters.Builder()
                .setConnectionMode(ConnectionMode.BLUETOOTH_SMART)
                .setReaderType(ReaderType.GARNETEC_GMX)
                .setAddress("00:11:22:AA:BB:CC")
                .setBluetoothName("PIN+ 0001")
                .create());

        mReader = new PinPlusReader(TransportController.getInstance(), readerData);
        TransportController.getInstance().setYouTransactorService(mReader);
        mReader.connect();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, attached.size());
        return (GarneTecReaderDevice) attached.get(0);
    }

    @Test
    public void commandsGoToTheReaderAndItsResponsesComeBack() throws Exception {
        Map<Integer, byte[]> readerData = new HashMap<>();
        readerData.put(0xC1, new byte[]{1, 0, 0x24, 0x10});
        readerData.put(0xC7, new byte[]{0, 0, 0, 0, 0x30, (byte) 0xE4});
        readerData.put(0xCC, new byte[]{87});
        GarneTecReaderDevice device = attach(readerData);
        DeviceListener listener = new DeviceListener();
        assertTrue(device.start(listener));
        waitFor(() -> listener.ready);

        device.deviceInfo();
        waitFor(() -> listener.deviceInfoReceived);
        CardReaderDeviceInfo info = device.getDeviceInfo();
        assertEquals("1.0.36.16", info.getFirmwareVersionString());
        assertEquals(0x01002410, (int) info.getFirmwareVersionInt());
        assertEquals(87, info.getBatteryLevel());
        assertEquals("000000003129", info.getSerialNumber());
        assertEquals(ReaderType.GARNETEC_GMX, info.getReaderType());

        device.echo(new byte[]{0x11, 0x22, 0x33}, 5);
        waitFor(() -> listener.echo != null);
        byte[] echo = listener.echo.getBytes();
        assertTrue(Utils.responseSuccessful(echo));
        assertEquals("1122331122", HexUtils.bsToString(Arrays.copyOfRange(echo, 7, echo.length)));
        assertNull(listener.error);
    }

    @Test
    public void lostReaderEndsThePendingCommandWithAnError() throws Exception {
        GarneTecReaderDevice device = attach(new HashMap<>());
        DeviceListener listener = new DeviceListener();
        assertTrue(device.start(listener));
        waitFor(() -> listener.ready);

        mReader.disconnect();
        waitFor(() -> listener.error != null);

        assertEquals(GarneTecReaderError.TRANSPORT_DISCONNECTED, listener.error);
    }
}
