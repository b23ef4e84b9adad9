package com.fenvevo.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.ui.Fragments.GarneTecConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecFirmwareUploadCancelledFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecFirmwareUploadFailedFragment;
import com.fenvevo.readerlib.garnetec.TransportController;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Firmware;
import backend.MerchantSettings;
import backend.PaymentBackend;
import pinplusreader.PinPlusReader;

/**
 * The PIN+ firmware update through the reader setup screen in its firmware update mode: the backend stand-in offers
 * a newer firmware, the SDK downloads it and loads it onto the PIN+ stand-in in blocks, the reader reboots with it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private PaymentBackend mBackend;
    private final Map<Integer, byte[]> mReaderData = Checkouts.pinPlusData();
    private PinPlusReader mReader;
    private TransportController mTransport;

    @After
    public void stop() {
        ReaderLibManager.destroy();
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    @Test
    public void newerFirmwareIsLoadedOntoTheReaderAndTheSetupEndsWithItsVersion() throws Exception {
        byte[] firmware = new byte[1300];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        GarneTecSetupActivity setup = startUpdate(firmware);

        connectReader(); // the reader as it is: 1.0.36.16
        Checkouts.waitFor(() -> mTransport != currentTransport()); // loaded, the SDK lets the reader reboot
        assertArrayEquals(firmware, mReader.firmware());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        connectReader(); // after the reboot
        Checkouts.waitFor(() -> mTransport != currentTransport()); // the update ends: the setup connects anew
        connectReader();
        Checkouts.waitFor(() -> setup.getCurrentFragment() instanceof GarneTecConnectionSuccessFragment);

        assertTrue(setup.getCurrentFragment() instanceof GarneTecConnectionSuccessFragment);
        assertEquals("1.0.37.0", setup.getCurrentFragment().getArguments().getString("firmware_version"));
    }

    @Test
    public void firmwareSmallerThanOneBlockIsInstalled() throws Exception {
        byte[] firmware = new byte[]{1, 2, 3, 4, 5};
        startUpdate(firmware);

        connectReader();
        Checkouts.waitFor(() -> mTransport != currentTransport()); // loaded, the SDK lets the reader reboot
        assertArrayEquals(firmware, mReader.firmware());
        assertArrayEquals(new byte[]{1, 0, 37, 0}, mReaderData.get(0xC1));
    }

    @Test
    public void updateCancelledMidwayEndsOnItsScreen() throws Exception {
        GarneTecSetupActivity setup = startUpdate(new byte[40000]);
        connectReader();
        Checkouts.waitFor(() -> mReader.firmware().length > 0);
        setup.onBackPressed(); // during the upload: the merchant confirms the cancel
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Checkouts.waitFor(() -> setup.getCurrentFragment() instanceof GarneTecFirmwareUploadCancelledFragment);
        assertTrue(setup.getCurrentFragment() instanceof GarneTecFirmwareUploadCancelledFragment);
        assertTrue(mReader.firmware().length < 40000);
    }

    @Test
    public void updateBrokenOffMidwayEndsAsFailed() throws Exception {
        GarneTecSetupActivity setup = startUpdate(new byte[40000]);
        connectReader();
        Checkouts.waitFor(() -> mReader.firmware().length > 0);
        mReader.disconnect(); // the reader drops out during the upload
        Checkouts.waitFor(() -> setup.getCurrentFragment() instanceof GarneTecFirmwareUploadFailedFragment);
        assertTrue(setup.getCurrentFragment() instanceof GarneTecFirmwareUploadFailedFragment);
        assertArrayEquals(new byte[]{1, 0, 0x24, 0x10}, mReaderData.get(0xC1));
    }

    private GarneTecSetupActivity startUpdate(byte[] firmware) throws Exception {
        mBackend = Checkouts.merchantBackend();
        MerchantSettings.of(mBackend).checkoutPreference("M1", 7, "PIN+", "pin+");
        // the new firmware's signature and header: its version (1.0.37.0), then the signature
        Firmware.of(mBackend).add("garnetec_gmx", "1.0.37.0", firmware, new byte[]{1, 0, 37, 0, 0x5A, 0x5A});

        Checkouts.newProcess();
        com.fenvevo.merchant.reader.api.SumUpState.init(RuntimeEnvironment.getApplication());
        CoreState.logout();
        Checkouts.logIn(Robolectric.buildActivity(Activity.class).setup().get(), 101);

        // the PIN+ set up before over Bluetooth Smart, Bluetooth on
        CoreState.Instance().getUserPreferences().setGarneTecBluetoothDeviceName(ReaderType.GARNETEC_GMX, "PIN+ 0001");
        CoreState.Instance().getUserPreferences().setGarneTecGmxBtSmartAddress("00:11:22:AA:BB:CC");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        return startSetup();
    }

    /** The setup screen in its firmware update mode for the PIN+ over Bluetooth Smart. */
    private GarneTecSetupActivity startSetup() {
        Intent intent = GarneTecSetupActivity.getIntent(RuntimeEnvironment.getApplication(), ReaderType.GARNETEC_GMX,
                ConnectionMode.BLUETOOTH_SMART).putExtra(GarneTecSetupActivity.EXTRA_FIRMWARE_UPDATE_MODE, true);
        return Robolectric.buildActivity(GarneTecSetupActivity.class, intent).setup().get();
    }

    /** The reader, found over Bluetooth, comes up on the link the SDK opened. */
    private void connectReader() {
        Checkouts.waitFor(() -> currentTransport() != null && currentTransport() != mTransport);
        mTransport = currentTransport();
        mReader = new PinPlusReader(mTransport, mReaderData);
        mTransport.setYouTransactorService(mReader);
        mReader.connect();
    }

    private static TransportController currentTransport() {
        try {
            return TransportController.getInstance();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
