package com.fenvevo.readerlib.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import audiojackreader.AudioJackReader;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.model.ChipSigReaderError;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An audio-jack reader plugged in, detected, started and read, through the reader SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsTRRSChipReaderDeviceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<CardReaderDevice> mAttached = new ArrayList<>();

    @After
    public void stop() {
        AudioJackReader.unplug(mContext);
        if (CardReaderManager.getInstance() != null) {
            CardReaderManager.getInstance().stopDevice();
            CardReaderManager.destroy();
        }
    }

    private void attach() throws InterruptedException {
        CardReaderManager.Init(mContext, null, false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mAttached::add);
        CardReaderManager.getInstance().attachDatecsDevice();
        waitFor(() -> !mAttached.isEmpty());
    }

    @Test
    public void pluggedReaderIsDetectedAndReadsTheCard() throws Exception {
        AudioJackReader reader = new AudioJackReader("SCR-22", "1.07", "DT0042", 64);
        reader.insertCard(new AudioJackReader.Card("NOVAK/JAN", "4761739001010010", 12, 2029, new byte[]{1, 2, 3}));
        AudioJackReader.plugIn(mContext, reader);

        attach();
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) mAttached.get(0);
        assertEquals("SCR-22", device.getDeviceName());
        assertEquals(107, (int) device.getDeviceVersionInt());
        assertEquals("DT0042", device.getSerialNumber());
        assertEquals(64, device.getBatteryLevel());
        assertTrue(device.isConnected());

        Listener listener = new Listener();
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
    public void readerWithoutCardOrWithoutReaderFails() throws Exception {
        AudioJackReader.plugIn(mContext, new AudioJackReader("SCR-22", "1.07", "DT0042", 64));
        attach();
        DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) mAttached.get(0);
        Listener listener = new Listener();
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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static class Listener implements CardReaderDevice.OnCardReaderListener {
        volatile boolean ready;
        volatile CardReaderDevice.CardInfo card;
        volatile ReaderError error;

        @Override public void onCardStatusResult(CardReaderDevice device, ReaderResponse status) { }
        @Override public void onDeviceInfoError(GarneTecParseErrorException e, ConnectionMode mode) { }
        @Override public void onDeviceInfoReceived(CardReaderDevice device) { }
        @Override public void onDisplayTextPleaseWait(CardReaderDevice device) { }
        @Override public void onEchoResult(CardReaderDevice device, ReaderResponse status) { }
        @Override public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse status) { }
        @Override public void onError(CardReaderDevice device, List<ReaderResponse> frames, ReaderError cause) { error = cause; }
        @Override public void onLoadFileResult(CardReaderDevice device) { }
        @Override public void onPrepareFileLoadResult(CardReaderDevice device) { }
        @Override public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> frames) { }
        @Override public void onReadComplete(CardReaderDevice device, CardReaderDevice.CardInfo read) { card = read; }
        @Override public void onReady(CardReaderDevice device) { ready = true; }
        @Override public void onSetComParams(CardReaderDevice device) { }
        @Override public void onStarted(CardReaderDevice device) { }
        @Override public void onStopped(CardReaderDevice device) { }
        @Override public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo info) { }
        @Override public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer resultCode) { }
        @Override public void onWaitingForCardResultGarneTec(CardReaderDevice device, ReaderResponse response) { }
    }
}
