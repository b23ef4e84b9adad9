package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.reader.api.SumUpAPI;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Fragments.ChoosePaymentTypeFragment;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import backend.PaymentBackend;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's checkout screens, as the backend stand-in names them for the merchant's shop (cash and card). */
@RunWith(RobolectricTestRunner.class)
public class CheckoutScreensTest {

    private PaymentBackend backend;
    private Activity app;
    private Intent[] checkoutIntent = new Intent[1];

    @Before
    public void setUp() throws Exception {
        Checkouts.newProcess();
        backend = Checkouts.merchantBackend();
        backend.checkout.openShop("M1", "SK", "EUR", true, true);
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

    private CheckoutAPIDrivenPageActivity checkout(String total, boolean skipSuccessScreen) {
        SumUpPayment.Builder payment = SumUpPayment.builder().total(new BigDecimal(total)).currency(SumUpPayment.Currency.EUR);
        if (skipSuccessScreen) {
            payment.skipSuccessScreen();
        }
        SumUpAPI.checkout(app, payment.build(), 102);
        return Checkouts.openCheckout(app, checkoutIntent);
    }

    private static Object screen(CheckoutAPIDrivenPageActivity page) {
        return page.getSupportFragmentManager().findFragmentByTag("checkout");
    }

    @Test
    public void thePaymentTypeIsChosenOnceTheLocationIsKnown() {
        CheckoutAPIDrivenPageActivity page = checkout("12.50", false);
        assertTrue(screen(page) instanceof ChoosePaymentTypeFragment);
        ListView options = page.findViewById(R.id.list_payment_types);
        assertEquals(2, options.getAdapter().getCount());
        assertEquals("Cash", ((ButtonData) options.getAdapter().getItem(0)).getName());
        assertEquals("Card", ((ButtonData) options.getAdapter().getItem(1)).getName());

        Checkouts.location(false);
        Checkouts.choose(page, 0);
        Dialog told = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.Err_NoRecentGeoLocationReceived),
                ((TextView) told.findViewById(android.R.id.message)).getText().toString());
        assertTrue(screen(page) instanceof ChoosePaymentTypeFragment);

        Checkouts.location(true);
        Checkouts.choose(page, 0);
        assertTrue(screen(page) instanceof TerminalFragment);
    }

    @Test
    public void theCashScreenShowsTheTotalTheReceiptTheTransactionAndTheResultReachesTheCaller() {
        CheckoutAPIDrivenPageActivity page = checkout("12.50", false);
        Checkouts.choose(page, 0);
        assertEquals(LocalMoneyFormatUtils.formatAmount(new BigDecimal("12.50"), "EUR"),
                ((TextView) page.findViewById(R.id.terminal_amount)).getText().toString());
        Checkouts.takeCash(page);
        assertTrue(screen(page) instanceof ReceiptFragment);
        assertFalse(page.isFinishing());
        String code = backend.checkout.transactions.get(0).code;
        assertEquals(code, ((TextView) page.findViewById(R.id.receipt_tx_code)).getText().toString());

        // done: the result reaches the caller as the SDK sends it
        page.findViewById(R.id.receipt_done_btn).performClick();
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(1, shadowOf(page).getResultCode());
        assertEquals(1, result.getIntExtra("smp-result-code", 0));
        assertEquals("Transaction successful.", result.getStringExtra("smp-message"));
        assertEquals(code, result.getStringExtra("smp-tx-code"));
        assertFalse(result.getBooleanExtra("smp-receipt-sent", true));
        TransactionInfo info = result.getParcelableExtra("tx-info");
        assertEquals(code, info.getTransactionCode());
        assertEquals(12.5, info.getAmount(), 0);
        assertEquals("EUR", info.getCurrency());

        // the success screen skipped when the caller asks
        page = checkout("3.20", true);
        Checkouts.payInCash(page);
        assertTrue(page.isFinishing());
        assertEquals(backend.checkout.transactions.get(1).code, shadowOf(page).getResultIntent().getStringExtra("smp-tx-code"));
    }
}
