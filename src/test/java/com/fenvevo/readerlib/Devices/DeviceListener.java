package com.fenvevo.readerlib.Devices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the card reader device tests hear from a started device. */
class DeviceListener implements CardReaderDevice.OnCardReaderListener {
    volatile boolean ready;
    volatile boolean deviceInfoReceived;
    volatile ReaderResponse echo;
    volatile ReaderError error;
    volatile CardReaderDevice.CardInfo card;
    final List<Integer> cardResults = Collections.synchronizedList(new ArrayList<>());
    volatile ReaderResponse protectedMode;
    volatile List<ReaderResponse> processed;

    @Override public void onCardStatusResult(CardReaderDevice device, ReaderResponse status) { }
    @Override public void onDeviceInfoError(GarneTecParseErrorException e, ConnectionMode mode) { }
    @Override public void onDeviceInfoReceived(CardReaderDevice device) { deviceInfoReceived = true; }
    @Override public void onDisplayTextPleaseWait(CardReaderDevice device) { }
    @Override public void onEchoResult(CardReaderDevice device, ReaderResponse status) { echo = status; }
    @Override public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse status) { protectedMode = status; }
    @Override public void onError(CardReaderDevice device, List<ReaderResponse> frames, ReaderError cause) { error = cause; }
    @Override public void onLoadFileResult(CardReaderDevice device) { }
    @Override public void onPrepareFileLoadResult(CardReaderDevice device) { }
    @Override public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> frames) { processed = frames; }
    @Override public void onReadComplete(CardReaderDevice device, CardReaderDevice.CardInfo read) { card = read; }
    @Override public void onReady(CardReaderDevice device) { ready = true; }
    @Override public void onSetComParams(CardReaderDevice device) { }
    @Override public void onStarted(CardReaderDevice device) { }
    @Override public void onStopped(CardReaderDevice device) { }
    @Override public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo info) { }
    @Override public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer resultCode) { cardResults.add(resultCode); }
    @Override public void onWaitingForCardResultGarneTec(CardReaderDevice device, ReaderResponse response) { }

    /** Runs the main looper until the condition holds, while the reader's threads answer. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
