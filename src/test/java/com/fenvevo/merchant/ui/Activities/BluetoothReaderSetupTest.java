package com.fenvevo.merchant.ui.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Fragments.GarneTecBtPairingFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecBtSmartErrorFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecConnectFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecNoLocationFragment;
import com.fenvevo.merchant.ui.Fragments.GarneTecSelectBtSmartDiscoveryFragment;
import com.fenvevo.readerlib.garnetec.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import backend.MerchantSettings;
import backend.PaymentBackend;
import pinplusreader.PinPlusReader;

/**
 * Pairing a PIN+ Air over Bluetooth Smart in GarneTecSetupActivity, started as payment settings start it: the scan finds
 * the reader by its service UUID on Robolectric's Bluetooth, the merchant picks it, it is bonded, the library connects
 * to it (the PIN+ stand-in behind its transport), its firmware is checked with the backend stand-in, and the success
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderSetupTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private PaymentBackend backend;
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        Checkouts.newProcess();
        SumUpState.init(RuntimeEnvironment.getApplication());
        backend = Checkouts.merchantBackend();
        MerchantSettings.of(backend).checkoutPreference("M1", 7, "PIN+ Air", "air");
        CoreState.logout();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Checkouts.location(true);
        settings = Robolectric.buildActivity(Activity.class).setup().get();
        Checkouts.logIn(settings, 101);
        assertTrue(CoreState.Instance().get(com.fenvevo.merchant.Models.UserModel.class).isLoggedIn());
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        ReaderLibManager.destroy();
        CoreState.logout();
        backend.stop();
    }

    @Test
    public void readerFoundByItsServiceIsPickedConnectedAndSetUp() throws Exception {
        GarneTecSetupActivity setup = start();
        PinPlusReader reader = pick(setup);
        // Android bonds the PIN+ the setup connects to, and tells of it
        bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        assertTrue(shown(setup) instanceof GarneTecBtPairingFragment);
        bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertTrue(shown(setup) instanceof GarneTecConnectFragment);
        reader.connect();
        run(() -> shown(setup) instanceof GarneTecConnectionSuccessFragment);

        // the firmware was checked with the backend (it holds no newer one)
        assertTrue(backend.requests.stream().anyMatch(r -> "get_fw_update".equals(r.get("method").getAsString())));

        click(setup, R.string.sumup_btn_next);
        run(setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    @Test
    public void failuresLeadToTheirScreens() throws Exception {
        // Bluetooth off: the setup asks Android to turn it on, and ends when the merchant says no
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        GarneTecSetupActivity setup = start();
        Intent enable = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(setup).receiveResult(enable, Activity.RESULT_CANCELED, null);
        run(setup::isFinishing);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // no reader around: after its scans the setup shows what to try
        setup = start();
        GarneTecSetupActivity noReader = setup;
        run(() -> shown(noReader) instanceof GarneTecBtSmartErrorFragment);
        noReader.onBackPressed();

        // the link to the picked reader is lost while connecting: the setup shows what to try
        setup = start();
        GarneTecSetupActivity lost = setup;
        pick(setup).disconnect();
        run(() -> shown(lost) instanceof GarneTecBtSmartErrorFragment);
        lost.onBackPressed();

        // location off: Bluetooth Smart can't scan, the setup asks for it
        Checkouts.location(false);
        setup = start();
        GarneTecSetupActivity noLocation = setup;
        run(() -> shown(noLocation) instanceof GarneTecNoLocationFragment);
        Checkouts.location(true);
    }

    /** The reader shows up in the scan and the merchant picks it: the library's link to it ends on the PIN+ stand-in. */
    private PinPlusReader pick(GarneTecSetupActivity setup) {
        advertise(BtSmartAirTransport.AIR_PIN_SERVICE_UUID);
        run(() -> shown(setup) instanceof GarneTecSelectBtSmartDiscoveryFragment);

        click(setup, R.string.sumup_btn_connect);
        run(() -> Checkouts.transport() != null);
        return Checkouts.pinPlus();
    }

    private static void bond(int previous, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private GarneTecSetupActivity start() {
        return Checkouts.start(GarneTecSetupActivity.class,
                GarneTecSetupActivity.getIntent(settings, ReaderType.GARNETEC_AIR, ConnectionMode.BLUETOOTH_SMART), settings);
    }

    /** The reader advertises its service to the scan the setup runs. */
    private void advertise(UUID service) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        run(() -> adapter.getBluetoothLeScanner() != null
                && !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("PIN+ 0001");
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07) // complete list of 128-bit service UUIDs
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0));
    }

    private static Fragment shown(GarneTecSetupActivity setup) {
        return setup.getCurrentFragment();
    }

    private static void click(GarneTecSetupActivity setup, int text) {
        ViewGroup buttons = shown(setup).getView().findViewById(R.id.container_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (setup.getString(text).contentEquals(button.getText())) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run in small steps (animations, the scan's timers) while the reader's threads answer. */
    private static void run(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.yield();
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }
}
