package cz.calnora.elio.vrpdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Fragments.ChoosePaymentTypeFragment;
import com.fenvevo.merchant.ui.Fragments.InformationFragment;
import com.fenvevo.merchant.ui.Fragments.SmsEntryFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;

import backend.Checkout;
import backend.PaymentBackend;
import backend.SmsCheckout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's checkout screens that the backend's checkout leads to without a card reader, run in
 * CheckoutAPIDrivenPageActivity from the backend stand-in's checkout answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCheckoutScreensTest {

    private PaymentBackend backend;

    @Before
    public void setUp() throws Exception {
        com.fenvevo.merchant.Checkouts.newProcess();
        backend = com.fenvevo.merchant.Checkouts.merchantBackend();
        backend.checkout.openShop("M1", "SK", "EUR", true, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("cardTerminalType", "0").commit();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        backend.stop();
        CoreState.logout();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment screen(CheckoutAPIDrivenPageActivity page) {
        return page.getSupportFragmentManager().findFragmentByTag("checkout");
    }

    private CheckoutAPIDrivenPageActivity openCheckout(ActivityCardPayment[] pos, Intent[] checkoutIntent) {
        pos[0] = SdkCardPaymentTest.openBehindTheLicenceCheck("1250", "elio://payment");
        com.fenvevo.merchant.Checkouts.logIn(pos[0]);
        return com.fenvevo.merchant.Checkouts.openCheckout(pos[0], checkoutIntent);
    }

    private static void choose(CheckoutAPIDrivenPageActivity page, int option) {
        ListView options = page.findViewById(R.id.list_payment_types);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        idle();
    }

    private long calls(String method) {
        synchronized (backend.requests) {
            return backend.requests.stream().filter(r -> method.equals(r.get("method").getAsString())).count();
        }
    }

    /** Opens the SMS screen of the shop's checkout (cash is option 0, SMS option 1). */
    private CheckoutAPIDrivenPageActivity openSmsScreen(ActivityCardPayment[] pos, Intent[] checkoutIntent) {
        backend.sms.offerTo("M1");
        CheckoutAPIDrivenPageActivity page = openCheckout(pos, checkoutIntent);
        choose(page, 1);
        assertTrue(screen(page) instanceof SmsEntryFragment);
        return page;
    }

    /** Hands the checkout's result to the app, which answers its caller with the deep link it returns. */
    private static String result(ActivityCardPayment pos, Intent checkoutIntent, CheckoutAPIDrivenPageActivity page) {
        shadowOf(pos).receiveResult(checkoutIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return shadowOf(pos).getNextStartedActivity().getData().toString();
    }

    private void send(CheckoutAPIDrivenPageActivity page, String number) {
        ((EditText) page.findViewById(R.id.phone_number_field)).setText(number);
        page.findViewById(R.id.sms_action_button).performClick();
        com.fenvevo.merchant.Checkouts.waitFor(() -> page.findViewById(R.id.sms_action_button).isEnabled());
    }

    @Test
    public void aPaymentLinkGoesToAMobileNumberAndTheStatusIsPolledUntilPaid() {
        ActivityCardPayment[] pos = new ActivityCardPayment[1];
        Intent[] checkoutIntent = new Intent[1];
        CheckoutAPIDrivenPageActivity page = openSmsScreen(pos, checkoutIntent);
        EditText phone = page.findViewById(R.id.phone_number_field);
        Button action = page.findViewById(R.id.sms_action_button);

        // a Bratislava landline is no mobile number: marked, and sent only if the merchant confirms it
        phone.setText("02 1234 5678");
        assertNotNull(phone.getError());
        action.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, calls("checkout"));

        send(page, "0905 123 456");
        assertNull(phone.getError());
        assertEquals(1, backend.sms.sent.size());
        assertEquals("00421905123456", backend.sms.sent.get(0).phone);
        Checkout.Transaction tx = backend.checkout.transactions.get(0);
        assertEquals(SmsCheckout.CUSTOMER_ENTRY_PENDING, tx.status);
        assertTrue(backend.sms.sent.get(0).text, backend.sms.sent.get(0).text.contains("12.50 EUR"));
        assertFalse(phone.isEnabled());

        // not paid yet: the screen waits for the customer
        action.performClick();
        com.fenvevo.merchant.Checkouts.waitFor(() -> calls("get_transaction_status") == 1 && action.isEnabled());
        assertTrue(screen(page) instanceof SmsEntryFragment);

        backend.sms.customerPays("00421905123456");
        action.performClick();
        // paid: the app asked to skip the success screen, so the payment ends there, approved
        com.fenvevo.merchant.Checkouts.waitFor(page::isFinishing);
        assertEquals(Checkout.SUCCESSFUL, tx.status);
        assertEquals(Integer.valueOf(SmsCheckout.CUSTOMER_ENTRY_PENDING), tx.confirmedStatus);
        assertEquals("elio://payment?status=APPROVED&transactionId=" + tx.code, result(pos[0], checkoutIntent[0], page));
    }

    @Test
    public void theTutorialShowsTheBackendsPageAndItsSwitchTurnsItOff() throws Exception {
        backend.tutorial.showTo("M1");
        ActivityCardPayment[] pos = new ActivityCardPayment[1];
        CheckoutAPIDrivenPageActivity page = openCheckout(pos, new Intent[1]);
        assertTrue(screen(page) instanceof InformationFragment);

        // the page the WebView opens, asked for as the WebView asks: the backend serves it to the merchant
        WebView webView = page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals(backend.apiUrl() + "tutorial/checkout", web.getLastLoadedUrl());
        HttpURLConnection get = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        web.getLastAdditionalHttpHeaders().forEach(get::setRequestProperty);
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Merchant M1"));
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.webview_spinner).getVisibility());
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.webview_spinner).getVisibility());

        // "show this again" off: the backend keeps it, and the checkout goes on to the payment options
        CompoundButton again = page.findViewById(R.id.switch_control);
        assertTrue(again.isShown() && again.isChecked());
        again.performClick();
        com.fenvevo.merchant.Checkouts.waitFor(() -> !backend.tutorial.isShownTo("M1"));
        assertFalse(backend.tutorial.isShownTo("M1"));
        page.findViewById(R.id.continue_btn).performClick();
        idle();
        assertTrue(screen(page) instanceof ChoosePaymentTypeFragment);
    }

    @Test
    public void aLinkTheCustomerTurnsDownEndsOnTheBackendsFailedScreenAndTheAppGetsTheFailure() {
        ActivityCardPayment[] pos = new ActivityCardPayment[1];
        Intent[] checkoutIntent = new Intent[1];
        CheckoutAPIDrivenPageActivity page = openSmsScreen(pos, checkoutIntent);
        send(page, "+421 948 765 432");
        assertEquals("00421948765432", backend.sms.sent.get(0).phone);

        backend.sms.customerCancels("00421948765432");
        page.findViewById(R.id.sms_action_button).performClick();
        com.fenvevo.merchant.Checkouts.waitFor(() -> screen(page) instanceof TxFailedFragment);
        assertTrue(screen(page) instanceof TxFailedFragment);
        assertEquals("Payment failed", page.getTitle().toString());
        assertEquals(SmsCheckout.CUSTOMER_ENTRY_CANCELLED, backend.checkout.transactions.get(0).status);

        page.findViewById(R.id.btn_dismiss).performClick();
        assertTrue(page.isFinishing());
        shadowOf(pos[0]).receiveResult(checkoutIntent[0], shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        android.app.AlertDialog failure = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(failure).getMessage().toString().startsWith("Transaction failed.\n\n"));
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("elio://payment?status=ERROR&transactionId=", shadowOf(pos[0]).getNextStartedActivity().getData().toString());
    }

    @Test
    public void afterALostConnectionTheStatusIsPolledEveryTwoSecondsUntilTheTransactionHasEnded() throws Exception {
        ActivityCardPayment[] pos = new ActivityCardPayment[1];
        Intent[] checkoutIntent = new Intent[1];
        CheckoutAPIDrivenPageActivity page = openSmsScreen(pos, checkoutIntent);
        send(page, "0905 123 456");
        Checkout.Transaction tx = backend.checkout.transactions.get(0);

        // what the card flow reports when the backend does not answer: the screen checks the status
        CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.SERVER_CONNECTION_LOST));
        idle();
        assertTrue(screen(page) instanceof TxFailedFragment);
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_wait_for_server).getVisibility());
        com.fenvevo.merchant.Checkouts.runClockUntil(() -> calls("get_transaction_status") == 1);
        long first = SystemClock.uptimeMillis();
        com.fenvevo.merchant.Checkouts.runClockUntil(() -> calls("get_transaction_status") == 2);
        assertTrue(SystemClock.uptimeMillis() - first >= 2000);
        assertEquals(SmsCheckout.CUSTOMER_ENTRY_PENDING, tx.status);

        backend.sms.customerPays("00421905123456");
        com.fenvevo.merchant.Checkouts.runClockUntil(page::isFinishing);
        assertEquals("elio://payment?status=APPROVED&transactionId=" + tx.code, result(pos[0], checkoutIntent[0], page));
    }

    @Test
    public void theMerchantCancelsALinkTheCustomerHasNotUsedAndTheBackendCancelsIt() {
        ActivityCardPayment[] pos = new ActivityCardPayment[1];
        CheckoutAPIDrivenPageActivity page = openSmsScreen(pos, new Intent[1]);
        send(page, "0905 123 456");

        page.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        com.fenvevo.merchant.Checkouts.waitFor(() -> screen(page) instanceof TxFailedFragment);
        assertTrue(screen(page) instanceof TxFailedFragment);
        assertEquals(1, calls("cancel_checkout"));
        assertEquals(SmsCheckout.CUSTOMER_ENTRY_CANCELLED, backend.checkout.transactions.get(0).status);
        // the customer's link no longer pays
        backend.sms.customerPays("00421905123456");
        assertEquals(SmsCheckout.CUSTOMER_ENTRY_CANCELLED, backend.checkout.transactions.get(0).status);
    }
}
