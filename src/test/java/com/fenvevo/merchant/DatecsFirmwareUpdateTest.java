package com.fenvevo.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import audiojackreader.AudioJackReader;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.events.ShowFirmwareUpdateButtonEvent;
import com.fenvevo.merchant.events.ShowFirmwareVersionEvent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Firmware;
import backend.MerchantSettings;
import backend.PaymentBackend;

/**
 * The audio-jack (Datecs) reader's firmware update through DatecsFirmwareUpdateController, as the SDK's scope hands
 * it out: the backend stand-in offers a newer firmware, the controller downloads it and loads it onto the reader
 * plugged in at the jack in blocks, and after the update the reader is detected anew with the new version.
 */
@RunWith(RobolectricTestRunner.class)
public class DatecsFirmwareUpdateTest {

    private PaymentBackend mBackend;
    private AudioJackReader mReader;
    private Host mHost;
    private DatecsFirmwareUpdateController mController;

    /** What the controller shows its host (the firmware version, the update button), as the events print it. */
    public static class Host {
        final List<String> shown = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onVersion(ShowFirmwareVersionEvent event) {
            shown.add(event.toString());
        }

        @Subscribe
        public void onUpdateButton(ShowFirmwareUpdateButtonEvent event) {
            shown.add(event.toString());
        }
    }

    @After
    public void stop() {
        if (mController != null) {
            mController.unregister();
            CoreState.getBus().unregister(mHost);
        }
        AudioJackReader.unplug(RuntimeEnvironment.getApplication());
        ReaderLibManager.destroy();
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    @Test
    public void newerFirmwareIsLoadedOntoThePluggedReaderWhichComesBackWithItsVersion() throws Exception {
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        startWithUpdate(data);

        mController.downloadAndUpdateFirmware(); // the host's update button
        Checkouts.waitFor(() -> doneButton() != null); // the update done: charge the reader
        assertArrayEquals(data, mReader.firmware());
        doneButton().performClick();
        Checkouts.waitFor(() -> mHost.shown.contains("ShowFirmwareVersionEvent{1.08}")); // detected anew

        assertEquals("1.08", mReader.getVersion());
    }

    @Test
    public void failedDownloadClosesTheProgressAndLeavesTheReaderAsItWas() throws Exception {
        startWithUpdate(new byte[700]);
        mBackend.stop(); // the firmware can't be had
        mBackend = null;

        mController.downloadAndUpdateFirmware();
        Dialog downloading = ShadowDialog.getLatestDialog();
        assertTrue(downloading.isShowing());
        Checkouts.waitFor(() -> !downloading.isShowing());
        assertEquals(0, mReader.firmware().length);
        assertEquals("1.07", mReader.getVersion());
    }

    @Test
    public void updateCancelledWhileTheReaderIsBusyEndsAsCancelled() throws Exception {
        startWithUpdate(new byte[700]);
        synchronized (mReader) { // the reader busy: the update waits for it
            mController.downloadAndUpdateFirmware();
            Dialog downloading = ShadowDialog.getLatestDialog();
            Checkouts.waitFor(() -> ShadowDialog.getLatestDialog() != downloading); // downloaded, the update's progress
            ShadowDialog.getLatestDialog().cancel(); // the merchant cancels it
            shadowOf(Looper.getMainLooper()).idle();
        }
        Checkouts.waitFor(() -> doneButton() != null);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(message.getContext().getString(R.string.sumup_firmware_update_canceled), message.getText().toString());
        assertEquals(0, mReader.firmware().length);
        assertEquals("1.07", mReader.getVersion());
    }

    /**
     * The backend offers the firmware 1.08 for the audio-jack reader (a file headed "SCR-22 1.08"); the merchant logs
     * in, the reader (1.07) is plugged in and found, the controller is started on its host and offers the update.
     */
    private void startWithUpdate(byte[] data) throws Exception {
        mBackend = Checkouts.merchantBackend();
        MerchantSettings.of(mBackend).checkoutPreference("M1", 3, "Chip & Signature"); // no keyword: the audio-jack reader
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("SCR-22 1.08\n".getBytes(StandardCharsets.US_ASCII));
        file.write(data);
        Firmware.of(mBackend).add("chipsig", "1.08", file.toByteArray(), null);

        Checkouts.newProcess();
        com.fenvevo.merchant.reader.api.SumUpState.init(RuntimeEnvironment.getApplication());
        CoreState.logout();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Checkouts.logIn(caller, 101);

        // the reader plugged in at the jack, found by the SDK's hot-plug listener
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ReaderLibManager readerLibManager = CoreState.Instance().get(ReaderLibManager.class);
        readerLibManager.installHotPlugListener();
        mReader = new AudioJackReader("SCR-22", "1.07", "DT0042", 64);
        AudioJackReader.plugIn(RuntimeEnvironment.getApplication(), mReader);
        Checkouts.waitFor(() -> readerLibManager.getCurrentDeviceInfo() != null);

        mHost = new Host();
        CoreState.getBus().register(mHost);
        mController = CoreState.Instance().get(DatecsFirmwareUpdateController.class);
        mController.register();
        mController.init(new ContextThemeWrapper(caller, R.style.SumUpTheme));
        Checkouts.waitFor(() -> mHost.shown.contains("ShowFirmwareUpdateButtonEvent{true}"));
        assertEquals("ShowFirmwareVersionEvent{1.07}", mHost.shown.get(0));
    }

    /** The OK of the alert the update ended with, once it shows. */
    private static Button doneButton() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog == null || !dialog.isShowing() ? null : dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        return ok != null && ok.getVisibility() == View.VISIBLE ? ok : null;
    }
}
