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
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Fragments.ApplicationSelectionFragment;

import backend.Checkout;
import backend.MerchantSettings;
import backend.PaymentBackend;
import emvcard.EmvCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The deep link's payment through the payment SDK (card terminal type 0), from behind the licence
 * check: login, then the SDK's checkout against the backend stand-in, paid in cash on the SDK's
 * cash screen or by card on a PIN+.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCardPaymentTest {

    private PaymentBackend backend;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Checkouts.newProcess();
        backend = Checkouts.merchantBackend();
        backend.checkout.openShop("M1", "SK", "EUR", true, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("cardTerminalType", "0").commit();
        Checkouts.location(true);
    }

    @After
    public void tearDown() {
        backend.stop();
        CoreState.logout();
        ReaderLibManager.destroy();
    }

    /** The deep link opens the activity behind its licence check, which then does what it does for type 0. */
    static ActivityCardPayment openBehindTheLicenceCheck(String cents, String backUrl) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.aevi.payment://purchase?amount=" + cents + "&backUrl=" + backUrl));
        ActivityCardPayment pos = Robolectric.buildActivity(ActivityCardPayment.class, link).create().get();
        ReflectionHelpers.setField(pos, "amount", Double.parseDouble(cents) / 100);
        ReflectionHelpers.setField(pos, "backUrl", backUrl);
        SumUpState.init(pos);
        SumUpAPI.openLoginActivity(pos, SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY").build(), 101);
        return pos;
    }

    private String pay(String cents) {
        ActivityCardPayment pos = openBehindTheLicenceCheck(cents, "elio://payment");
        Checkouts.logIn(pos);
        Intent[] checkoutIntent = new Intent[1];
        CheckoutAPIDrivenPageActivity page = Checkouts.openCheckout(pos, checkoutIntent);
        Checkouts.payInCash(page);
        shadowOf(pos).receiveResult(checkoutIntent[0], shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return shadowOf(pos).getNextStartedActivity().getData().toString();
    }

    @Test
    public void aPaymentIsApprovedWithItsTransactionAndItsSlipIsStored() {
        String back = pay("1250");

        assertEquals(1, backend.checkout.transactions.size());
        Checkout.Transaction one = backend.checkout.transactions.get(0);
        assertEquals(1250, one.amountCents);
        assertEquals("elio://payment?status=APPROVED&transactionId=" + one.code, back);
        String slip = prefs.getString("lastReceipt", "");
        assertTrue(slip, slip.contains("Kód transakcie " + one.code));
    }

    @Test
    public void aCheckoutLeftOnItsPaymentScreenShowsTheErrorAndReturnsError() {
        ActivityCardPayment pos = openBehindTheLicenceCheck("1250", "elio://payment");
        Checkouts.logIn(pos);
        Intent[] checkoutIntent = new Intent[1];
        CheckoutAPIDrivenPageActivity page = Checkouts.openCheckout(pos, checkoutIntent);

        page.onBackPressed();
        shadowOf(pos).receiveResult(checkoutIntent[0], shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().startsWith("Transaction failed.\n\n"));
        assertNull(shadowOf(pos).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("elio://payment?status=ERROR&transactionId=", shadowOf(pos).getNextStartedActivity().getData().toString());
        assertTrue(backend.checkout.transactions.isEmpty());
    }

    @Test
    public void aCardWithTwoApplicationsPaysWithTheOneChosenAndTheSlipReadsTheCard() {
        backend.checkout.openShop("M1", "SK", "EUR", false, true);
        MerchantSettings.of(backend).checkoutPreference("M1", 7, "PIN+", "pin+");
        ActivityCardPayment pos = openBehindTheLicenceCheck("4500", "elio://payment");
        Checkouts.logIn(pos);
        Checkouts.pinPlusSetUp();
        Intent[] checkoutIntent = new Intent[1];
        CheckoutAPIDrivenPageActivity page = Checkouts.openCheckout(pos, checkoutIntent);
        Checkouts.choose(page, 0);
        Checkouts.pinPlusWith(new EmvCard("5555555555554444", "301231", "J NOVAK", 50000, false,
                new EmvCard.Application("A0000000041010", "MASTERCARD", 1),
                new EmvCard.Application("A0000000043060", "MAESTRO", 2)));
        Checkouts.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("checkout") instanceof ApplicationSelectionFragment);
        ListView applications = page.findViewById(com.fenvevo.merchant.R.id.applications_list);
        TextView maestro = applications.getChildAt(1).findViewById(com.fenvevo.merchant.R.id.application_name);
        assertEquals("MAESTRO", maestro.getText().toString());
        applications.performItemClick(applications.getChildAt(1), 1, 1);
        Checkouts.waitFor(page::isFinishing);
        shadowOf(pos).receiveResult(checkoutIntent[0], shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        String code = backend.checkout.transactions.get(0).code;
        assertEquals("elio://payment?status=APPROVED&transactionId=" + code, shadowOf(pos).getNextStartedActivity().getData().toString());
        assertEquals("\nPlatba KARTOU\nMAESTRO **** **** **** 4444\nKód transakcie " + code + "\n\n\n", prefs.getString("lastReceipt", ""));
    }
}
