package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.garnetec.TransportController;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import backend.PaymentBackend;
import emvcard.EmvCard;
import pinplusreader.PinPlusReader;

/**
 * The steps of a checkout through the SDK's screens, as Android and the user take them, for the tests and Run:
 * the backend stand-in answers (its merchant kava@obchod.cz / tajne).
 */
public final class Checkouts {

    public static final String EMAIL = "kava@obchod.cz";
    public static final String PASSWORD = "tajne";

    private Checkouts() {
    }

    /** The backend stand-in on the SDK's port (sdk_strings.xml) with the merchant M1's account, EMAIL / PASSWORD. */
    public static PaymentBackend merchantBackend() throws java.io.IOException {
        PaymentBackend backend = new PaymentBackend(8089);
        backend.addAccount(EMAIL, PASSWORD, "M1", "Obchod s.r.o.");
        return backend;
    }

    /**
     * Before the SDK starts: drops what an earlier test's SDK left in static fields, as a new process of the app has
     * none (the order, bound to that start's merchant; the SDK's reader manager and the reader library's under it).
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(ReaderLibManager.class, "sInstance", null);
        CardReaderManager.destroy();
        OrderModel.reset();
    }

    /** The link the SDK opened to its reader, or null before it has one. */
    public static TransportController transport() {
        try {
            return TransportController.getInstance();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** A PIN+'s own data by device-info tag: firmware 1.0.36.16, serial number, link state, battery 87 %. */
    public static Map<Integer, byte[]> pinPlusData() {
        Map<Integer, byte[]> readerData = new HashMap<>();
        readerData.put(0xC1, new byte[]{1, 0, 0x24, 0x10});
        readerData.put(0xC7, new byte[]{0, 0, 0, 0, 0x30, (byte) 0xE4});
        readerData.put(0xCB, new byte[]{0});
        readerData.put(0xCC, new byte[]{87});
        return readerData;
    }

    /** A PIN+ (pinPlusData) on the link the SDK opened, not yet connected. */
    public static PinPlusReader pinPlus() {
        PinPlusReader reader = new PinPlusReader(transport(), pinPlusData());
        transport().setYouTransactorService(reader);
        return reader;
    }

    /** The PIN+ set up before as the merchant's reader, over Bluetooth Smart ("PIN+ 0001"), Bluetooth on. */
    public static void pinPlusSetUp() {
        CoreState.Instance().getUserPreferences().setGarneTecGmxConnectionMode(ConnectionMode.BLUETOOTH_SMART);
        CoreState.Instance().getUserPreferences().setGarneTecBluetoothDeviceName(ReaderType.GARNETEC_GMX, "PIN+ 0001");
        CoreState.Instance().getUserPreferences().setGarneTecGmxBtSmartAddress("00:11:22:AA:BB:CC");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The PIN+ (pinPlus) once the SDK has opened its link, with the card in it (none for null), connected. */
    public static PinPlusReader pinPlusWith(EmvCard card) {
        waitFor(() -> transport() != null);
        PinPlusReader reader = pinPlus();
        if (card != null) {
            reader.insert(card);
        }
        reader.connect();
        return reader;
    }

    /** Runs the main looper until done (a test fails if it is not done in 20 s), while the SDK's calls to the backend are answered. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    /** Lets Robolectric's clock run in steps until the condition holds (the answers come on other threads). */
    public static void runClockUntil(BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 1000 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The device's location on or off (the SDK checks it before a checkout and a payment type). */
    public static void location(boolean on) {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Starts an activity the way Android does for a caller that waits for its result; the activities
     * that have finished meanwhile are taken down first (paused, stopped, destroyed), as Android does.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent, Activity caller) {
        for (Iterator<ActivityController<?>> it = started.iterator(); it.hasNext(); ) {
            ActivityController<?> done = it.next();
            if (done.get().getApplication() != RuntimeEnvironment.getApplication()) {
                it.remove(); // of an earlier test
            } else if (done.get().isFinishing()) {
                done.pause().stop().destroy();
                it.remove();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
        started.add(controller);
        return controller.setup().get();
    }

    /** Takes down the activities the test started (paused, stopped, destroyed), as Android does when the app ends. */
    public static void closeAll() {
        for (ActivityController<?> done : started) {
            if (done.get().getApplication() == RuntimeEnvironment.getApplication()) {
                done.pause().stop().destroy();
            }
        }
        started.clear();
    }

    /** Logs in on the SDK's login screen the caller opened (or finds the merchant logged in) and hands the result back. */
    public static void logIn(Activity caller) {
        Intent loginIntent = shadowOf(caller).getNextStartedActivity();
        Activity login = start(LoginActivity.class, loginIntent, caller);
        if (!login.isFinishing()) {
            ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
            ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
            login.findViewById(R.id.login_button).performClick();
            waitFor(login::isFinishing);
        }
        shadowOf(caller).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Opens the SDK's login from a caller of the SDK and logs in. */
    public static void logIn(Activity caller, int requestCode) {
        SumUpAPI.openLoginActivity(caller, SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build(), requestCode);
        logIn(caller);
    }

    /** The SDK's checkout the caller started: it asks the backend for the screens and opens them. */
    public static CheckoutAPIDrivenPageActivity openCheckout(Activity caller, Intent[] checkoutIntent) {
        checkoutIntent[0] = shadowOf(caller).getNextStartedActivity();
        assertEquals(LoadSumUpPaymentsActivity.class.getName(), checkoutIntent[0].getComponent().getClassName());
        LoadSumUpPaymentsActivity load = start(LoadSumUpPaymentsActivity.class, checkoutIntent[0], caller);
        waitFor(load::isFinishing);
        Intent screens = shadowOf(load).getNextStartedActivity();
        assertEquals(CheckoutAPIDrivenPageActivity.class.getName(), screens.getComponent().getClassName());
        return start(CheckoutAPIDrivenPageActivity.class, screens, caller);
    }

    /** Taps a payment option on the payment options screen. */
    public static void choose(CheckoutAPIDrivenPageActivity page, int option) {
        ListView options = page.findViewById(R.id.list_payment_types);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses cash (the first option) and takes the cash on the cash screen. */
    public static void payInCash(CheckoutAPIDrivenPageActivity page) {
        choose(page, 0);
        takeCash(page);
    }

    /** Takes the cash on the cash screen: the SDK checks the order out in cash. */
    public static void takeCash(CheckoutAPIDrivenPageActivity page) {
        page.findViewById(R.id.terminal_enter_btn).performClick();
        waitFor(() -> page.isFinishing() || page.findViewById(R.id.receipt_done_btn) != null);
    }
}
