package com.fenvevo.readerlib.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import audiojackreader.AudioJackReader;
import emvcard.EmvCard;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An audio-jack EMV reader plugged in, detected and started: it waits for the card, enters protected mode and passes
 * the messages to the chip, through the reader SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsEmvChipReaderDeviceTest {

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

    @Test
    public void emvReaderWaitsForTheCardAndPassesMessagesToItInProtectedMode() throws Exception {
        AudioJackReader reader = new AudioJackReader("EMV-10", "2.01", "DT0099", 80);
        AudioJackReader.plugIn(mContext, reader);
        CardReaderManager.Init(mContext, null, false);
        CardReaderManager.getInstance().setOnDeviceAttachedListener(mAttached::add);
        CardReaderManager.getInstance().attachDatecsDevice();
        waitFor(() -> !mAttached.isEmpty());
        DatecsEmvChipReaderDevice device = (DatecsEmvChipReaderDevice) mAttached.get(0);
        Listener listener = new Listener();
        assertTrue(device.start(listener));
        waitFor(() -> listener.ready);

        // as the payment does: protected mode, then the card, then the messages for the chip
        device.enterProtectedMode();
        waitFor(() -> listener.protectedMode != null);
        assertEquals("DT0099", new String(listener.protectedMode.getBytes(), 0, 6));

        device.waitForCard();
        waitFor(() -> listener.cardResults.size() == 1);
        reader.insertChip(new EmvCard("4111111111111111", "301231", "J NOVAK", 50000, false,
                new EmvCard.Application("A0000000031010", "VISA", 1)));
        device.waitForCard();
        waitFor(() -> listener.cardResults.size() == 2);
        assertEquals(Arrays.asList(9, 0), listener.cardResults);

        String selectVisa = Base64.encodeToString(HexUtils.stringToBytes("00A4040007A000000003101000"), Base64.NO_WRAP);
        device.processMessage(Collections.singletonList(selectVisa));
        waitFor(() -> listener.processed != null);
        assertTrue(listener.processed.get(0).isSuccessful());
        byte[] answer = listener.processed.get(0).getBytes();
        assertEquals("9000", HexUtils.bsToString(Arrays.copyOfRange(answer, answer.length - 2, answer.length)));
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
        final List<Integer> cardResults = Collections.synchronizedList(new ArrayList<>());
        volatile ReaderResponse protectedMode;
        volatile List<ReaderResponse> processed;

        @Override public void onCardStatusResult(CardReaderDevice device, ReaderResponse status) { }
        @Override public void onDeviceInfoError(GarneTecParseErrorException e, ConnectionMode mode) { }
        @Override public void onDeviceInfoReceived(CardReaderDevice device) { }
        @Override public void onDisplayTextPleaseWait(CardReaderDevice device) { }
        @Override public void onEchoResult(CardReaderDevice device, ReaderResponse status) { }
        @Override public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse status) { protectedMode = status; }
        @Override public void onError(CardReaderDevice device, List<ReaderResponse> frames, ReaderError cause) { }
        @Override public void onLoadFileResult(CardReaderDevice device) { }
        @Override public void onPrepareFileLoadResult(CardReaderDevice device) { }
        @Override public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> frames) { processed = frames; }
        @Override public void onReadComplete(CardReaderDevice device, CardReaderDevice.CardInfo read) { }
        @Override public void onReady(CardReaderDevice device) { ready = true; }
        @Override public void onSetComParams(CardReaderDevice device) { }
        @Override public void onStarted(CardReaderDevice device) { }
        @Override public void onStopped(CardReaderDevice device) { }
        @Override public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo info) { }
        @Override public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer resultCode) { cardResults.add(resultCode); }
        @Override public void onWaitingForCardResultGarneTec(CardReaderDevice device, ReaderResponse response) { }
    }
}
