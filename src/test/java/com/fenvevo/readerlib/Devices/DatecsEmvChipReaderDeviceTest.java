package com.fenvevo.readerlib.Devices;

import static com.fenvevo.readerlib.Devices.DeviceListener.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import audiojackreader.AudioJackReader;
import emvcard.EmvCard;

import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An audio-jack EMV reader plugged in, detected and started: it waits for the card, enters protected mode and passes
 * the messages to the chip, through the reader SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsEmvChipReaderDeviceTest extends DatecsDevices {

    @Test
    public void emvReaderWaitsForTheCardAndPassesMessagesToItInProtectedMode() throws Exception {
        AudioJackReader reader = new AudioJackReader("EMV-10", "2.01", "DT0099", 80);
        AudioJackReader.plugIn(mContext, reader);
        attach();
        DatecsEmvChipReaderDevice device = (DatecsEmvChipReaderDevice) mAttached.get(0);
        DeviceListener listener = new DeviceListener();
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
}
