package com.fenvevo.readerlib.Devices;

import static com.fenvevo.readerlib.Devices.DeviceListener.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import audiojackreader.AudioJackReader;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ChipSigReaderError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An audio-jack reader plugged in, detected, started and read, through the reader SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsTRRSChipReaderDeviceTest extends DatecsDevices {

    /** A reader with a card inserted, plugged in, and the device the library attached for it. */
    private DatecsTRRSChipReaderDevice pluggedReaderWithCard() throws InterruptedException {
        AudioJackReader reader = new AudioJackReader("SCR-22", "1.07", "DT0042", 64);
        reader.insertCard(new AudioJackReader.Card("NOVAK/JAN", "4761739001010010", 12, 2029, new byte[]{1, 2, 3}));
        AudioJackReader.plugIn(mContext, reader);
        attach();
        return (DatecsTRRSChipReaderDevice) mAttached.get(0);
    }

    @Test
    public void pluggedReaderIsDetectedAndReadsTheCard() throws Exception {
        DatecsTRRSChipReaderDevice device = pluggedReaderWithCard();
        assertEquals("SCR-22", device.getDeviceName());
        assertEquals(107, (int) device.getDeviceVersionInt());
        assertEquals("DT0042", device.getSerialNumber());
        assertEquals(64, device.getBatteryLevel());
        assertTrue(device.isConnected());

        DeviceListener listener = new DeviceListener();
        assertTrue(device.start(listener));
        waitFor(() -> listener.ready);
        assertTrue(device.readCard());
        waitFor(() -> listener.card != null);

        assertEquals("4761739001010010", listener.card.getCard());
        assertEquals("NOVAK/JAN", listener.card.getHolder());
        assertEquals(12, listener.card.getMonth());
        assertEquals(2029, listener.card.getYear());
        assertTrue(listener.card.isEncrypted());
        assertNull(listener.error);
    }

    @Test
    public void restartedReaderReadsTheCard() throws Exception {
        DatecsTRRSChipReaderDevice device = pluggedReaderWithCard();
        DeviceListener first = new DeviceListener();
        assertTrue(device.start(first));
        waitFor(() -> first.ready);
        assertTrue(device.stop());

        DeviceListener listener = new DeviceListener();
        assertTrue(device.start(listener));
        waitFor(() -> listener.ready);
        assertTrue(device.readCard());
        waitFor(() -> listener.card != null || listener.error != null);

        assertNull(listener.error);
        assertEquals("4761739001010010", listener.card.getCard());
    }

    @Test
    public void readerWithoutCardOrWithoutReaderFails() throws Exception {
        AudioJackReader.plugIn(mContext, new AudioJackReader("SCR-22", "1.07", "DT0042", 64));
        attach();
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) mAttached.get(0);
        DeviceListener listener = new DeviceListener();
        assertTrue(device.start(listener));
        waitFor(() -> listener.ready);

        device.readCard();
        waitFor(() -> listener.error != null);
        assertEquals(3, ((ChipSigReaderError) listener.error).getErrorCode());
        CardReaderManager.getInstance().stopDevice();
        CardReaderManager.destroy();

        mAttached.clear();
        AudioJackReader.unplug(mContext);
        attach();
        assertNull(mAttached.get(0));
    }

    @Test
    public void plugStateFollowsTheHeadsetBroadcast() {
        CardReaderManager.Init(mContext, null, false);
        List<Boolean> states = new ArrayList<>();
        CardReaderManager.getInstance().setOnTrrsStateChangeListener(states::add);

        AudioJackReader.plugIn(mContext, new AudioJackReader("SCR-22", "1.07", "DT0042", 64));
        AudioJackReader.unplug(mContext);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(true, false), states);
    }
}
