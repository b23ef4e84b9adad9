package cz.calnora.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import nexo.NexoTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The POS program's deep link for a card payment; the licence check stands before every payment. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCardPaymentTest {

    private NexoTerminal terminal;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        terminal = new NexoTerminal("VISA", "4111111111111111", "A0000000031010", "01", new BigDecimal("100.00"));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("cardTerminalType", "1").putString("nexoAddress", terminal.address()).commit();
    }

    @After
    public void tearDown() {
        terminal.stop();
    }

    private static Intent deepLink(String cents) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.aevi.payment://purchase?amount=" + cents + "&backUrl=elio://payment"));
    }

    /** The deep link opens the activity, whose licence check ends it; a payment's tries begin behind that check. */
    private static ActivityCardPayment openBehindTheLicenceCheck(String cents) {
        ActivityCardPayment activity = Robolectric.buildActivity(ActivityCardPayment.class, deepLink(cents)).create().get();
        ReflectionHelpers.setField(activity, "amount", Double.parseDouble(cents) / 100);
        ReflectionHelpers.setField(activity, "backUrl", "elio://payment");
        return activity;
    }

    @Test
    public void theDeepLinkWithoutALicenceOfLevelTwoFinishesAtOnce() {
        Intent link = deepLink("1250");
        assertEquals(ActivityCardPayment.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        ActivityCardPayment activity = Robolectric.buildActivity(ActivityCardPayment.class, link).create().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, DeviceSettings.getLicenseLevel(activity));
    }

    @Test
    public void aPaymentTheNetworkTerminalApprovesReturnsItsTransactionAndStoresTheSlip() {
        ActivityCardPayment activity = openBehindTheLicenceCheck("1250");

        ReflectionHelpers.callInstanceMethod(activity, "runPaymentWithRetries");

        String back = shadowOf(activity).getNextStartedActivity().getData().toString();
        assertTrue(back, back.matches("elio://payment\\?status=APPROVED&transactionId=T\\d+-1"));
        String slip = prefs.getString("lastReceipt", "");
        assertTrue(slip, slip.contains("VISA 411111******1111"));
        assertTrue(slip, slip.contains("AID A0000000031010"));
        assertTrue(slip, slip.contains("Sekvenčné číslo 01"));
    }

    @Test
    public void aDeclinedPaymentShowsTheErrorAndReturnsError() {
        ActivityCardPayment activity = openBehindTheLicenceCheck("25000");

        ReflectionHelpers.callInstanceMethod(activity, "runPaymentWithRetries");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failure\n\nDeclined by issuer", shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("elio://payment?status=ERROR&transactionId=", shadowOf(activity).getNextStartedActivity().getData().toString());
        assertEquals("", prefs.getString("lastReceipt", ""));
    }

    @Test
    public void anUnavailableTerminalIsTriedThreeTimesThenEndsInTheError() throws Exception {
        terminal.stop();
        // at the terminal's port: 503 Service Unavailable to every request, each one counted
        AtomicInteger tries = new AtomicInteger();
        HttpServer unavailable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unavailable.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            tries.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();
        prefs.edit().putString("nexoAddress", "127.0.0.1:" + unavailable.getAddress().getPort()).commit();
        ActivityCardPayment activity = openBehindTheLicenceCheck("1250");

        try {
            ReflectionHelpers.callInstanceMethod(activity, "runPaymentWithRetries");
        } finally {
            unavailable.stop(0);
        }

        assertEquals(3, tries.get());
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("null\n\n"));
    }
}
