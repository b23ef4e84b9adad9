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
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Fragments.SmsEntryFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;

import backend.Checkout;
import backend.PaymentBackend;
import backend.SmsCheckout;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SDK's checkout screens that the backend's checkout leads to without a card reader, run in
 * CheckoutAPIDrivenPageActivity from the backend stand-in's checkout answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCheckoutScreensTest {

    private PaymentBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new PaymentBackend(8089);
        backend.addAccount("kava@obchod.cz", "tajne", "M1", "Obchod s.r.o.");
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
        pos[0] = SdkCardPaymentTest.openBehindTheLicenceCheck("1250");
        SdkCardPaymentTest.logIn(pos[0]);
        return SdkCardPaymentTest.openCheckout(pos[0], checkoutIntent);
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
        SdkCardPaymentTest.waitFor(() -> page.findViewById(R.id.sms_action_button).isEnabled());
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
        SdkCardPaymentTest.waitFor(() -> calls("get_transaction_status") == 1 && action.isEnabled());
        assertTrue(screen(page) instanceof SmsEntryFragment);

        backend.sms.customerPays("00421905123456");
        action.performClick();
        // paid: the app asked to skip the success screen, so the payment ends there, approved
        SdkCardPaymentTest.waitFor(page::isFinishing);
        assertEquals(Checkout.SUCCESSFUL, tx.status);
        assertEquals(Integer.valueOf(SmsCheckout.CUSTOMER_ENTRY_PENDING), tx.confirmedStatus);
        assertEquals("elio://payment?status=APPROVED&transactionId=" + tx.code, result(pos[0], checkoutIntent[0], page));
    }
}
