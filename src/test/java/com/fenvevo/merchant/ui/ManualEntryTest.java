package com.fenvevo.merchant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.fenvevo.merchant.Checkouts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Fragments.ManualEntryFragment;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;

import backend.Checkout;
import backend.MerchantSettings;
import backend.PaymentBackend;

import java.math.BigDecimal;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A card typed in on the checkout's manual-entry screen, for a shop that takes typed cards: the checkout is
 * started through the SDK's API, the card goes encrypted to the transaction gateway, and the caller gets the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualEntryTest {

    private static final String YEAR = String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100 + 2);

    private PaymentBackend backend;
    private Activity app;
    private final Intent[] checkoutIntent = new Intent[1];

    @Before
    public void setUp() throws Exception {
        Checkouts.newProcess();
        backend = Checkouts.merchantBackend();
        backend.checkout.openShop("M1", "SK", "EUR", true, false);
        MerchantSettings.of(backend).feature("M1", "manual_entry", "on");
        Checkouts.location(true);
        SumUpState.init(RuntimeEnvironment.getApplication());
        app = Robolectric.buildActivity(Activity.class).setup().get();
        Checkouts.logIn(app, 101);
    }

    @After
    public void tearDown() {
        backend.stop();
        CoreState.logout();
    }

    /** Starts a checkout of 12.50 EUR through the SDK's API and opens the manual-entry option (after cash). */
    private CheckoutAPIDrivenPageActivity manualEntry(boolean skipSuccessScreen) {
        SumUpPayment.Builder payment = SumUpPayment.builder().total(new BigDecimal("12.50")).currency(SumUpPayment.Currency.EUR);
        if (skipSuccessScreen) {
            payment.skipSuccessScreen();
        }
        SumUpAPI.checkout(app, payment.build(), 102);
        CheckoutAPIDrivenPageActivity page = Checkouts.openCheckout(app, checkoutIntent);
        Checkouts.choose(page, 1);
        assertTrue(screen(page) instanceof ManualEntryFragment);
        return page;
    }

    private static Object screen(CheckoutAPIDrivenPageActivity page) {
        return page.getSupportFragmentManager().findFragmentByTag("checkout");
    }

    private static void type(Activity page, String number, String month, String year, String code) {
        ((EditText) page.findViewById(R.id.card_number_field)).setText(number);
        ((EditText) page.findViewById(R.id.expire_month_field)).setText(month);
        ((EditText) page.findViewById(R.id.expire_year_field)).setText(year);
        ((EditText) page.findViewById(R.id.card_cvv_field)).setText(code);
        page.findViewById(R.id.pay_button).performClick();
    }

    @Test
    public void aTypedCardIsPaidAndTheCallerGetsItsTransaction() {
        CheckoutAPIDrivenPageActivity page = manualEntry(false);
        // an expiry that has passed is refused on the screen: nothing is sent
        int sent = backend.requests.size();
        type(page, "4111 1111 1111 1111", "01", String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100 - 1), "123");
        assertNotNull(((EditText) page.findViewById(R.id.expire_month_field)).getError());
        assertEquals(sent, backend.requests.size());

        type(page, "4111 1111 1111 1111", "12", YEAR, "123");
        waitFor(() -> screen(page) instanceof ReceiptFragment);
        Checkout.Transaction tx = backend.checkout.transactions.get(0);
        assertEquals(Checkout.SUCCESSFUL, tx.status);
        assertEquals(tx.code, ((TextView) page.findViewById(R.id.receipt_tx_code)).getText().toString());
        assertEquals("manual_entry", backend.requests.get(backend.requests.size() - 1).get("method").getAsString());
        assertFalse(backend.requests.get(backend.requests.size() - 1).toString().contains("4111"));

        page.findViewById(R.id.receipt_done_btn).performClick();
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(1, shadowOf(page).getResultCode());
        assertEquals(tx.code, result.getStringExtra("smp-tx-code"));
        TransactionInfo info = result.getParcelableExtra("tx-info");
        assertEquals(tx.code, info.getTransactionCode());
        assertEquals(12.5, info.getAmount(), 0);

        // the success screen skipped when the caller asks
        CheckoutAPIDrivenPageActivity skipped = manualEntry(true);
        type(skipped, "5555 5555 5555 4444", "12", YEAR, "321");
        waitFor(skipped::isFinishing);
        assertEquals(1, shadowOf(skipped).getResultCode());
        assertEquals(backend.checkout.transactions.get(1).code, shadowOf(skipped).getResultIntent().getStringExtra("smp-tx-code"));
    }

    @Test
    public void aCardTheGatewayRefusesEndsOnTheFailedScreenAndTheCallerGetsTheFailure() {
        CheckoutAPIDrivenPageActivity page = manualEntry(false);
        // the screen checks the number's form; its Luhn digit is the gateway's to check
        type(page, "4111 1111 1111 1112", "12", YEAR, "123");
        waitFor(() -> screen(page) instanceof TxFailedFragment);
        assertEquals(Checkout.FAILED, backend.checkout.transactions.get(0).status);

        page.findViewById(R.id.btn_dismiss).performClick();
        assertEquals(2, shadowOf(page).getResultCode());
        assertEquals("Transaction failed.", shadowOf(page).getResultIntent().getStringExtra("smp-message"));
    }
}
