package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.fenvevo.merchant.Checkouts.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.kcPrice;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.reader.api.SumUpState;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Fragments.ApplicationSelectionFragment;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.ui.Views.SignatureView;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Checkout;
import backend.MerchantSettings;
import backend.PaymentBackend;
import emvcard.EmvCard;
import pinplusreader.PinPlusReader;

/**
 * A card payment on the read-card screen: the SDK finds the PIN+ reader (the stand-in behind the transport), runs the
 * EMV exchange between the reader with the card in it and the transaction gateway (the backend stand-in), and shows
 * the result.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    private static final List<String> GATEWAY = java.util.Arrays.asList("checkout", "device_info", "reader_responses",
            "app_selection", "signature", "cancel");

    private PaymentBackend mBackend;
    private PinPlusReader mReader;
    private final List<CompleteTransactionEvent> mCompleted = new ArrayList<>();

    @After
    public void stop() {
        ReaderLibManager.destroy();
        if (mBackend != null) {
            mBackend.stop();
        }
    }

    @Subscribe
    public void onComplete(CompleteTransactionEvent event) {
        mCompleted.add(event);
    }

    @Test
    public void cardWithinItsLimitIsApprovedAndTheReceiptShown() throws Exception {
        Activity checkout = pay(new EmvCard("4111111111111111", "301231", "J NOVAK", 50000, false,
                new EmvCard.Application("A0000000031010", "VISA", 1)), "123.45");

        assertEquals(TransactionStatus.SUCCESSFUL, TransactionStatus.valueOf(
                new org.json.JSONObject(mCompleted.get(0).getResultJson()).getInt("status")));
        assertTrue(shownScreen(checkout) instanceof ReceiptFragment);
        // the reader found the card and opened its session; then directory, application, options, record, cryptogram
        assertEquals("[checkout, device_info, reader_responses, reader_responses, reader_responses, reader_responses,"
                + " reader_responses, reader_responses]", methods());
    }

    @Test
    public void cardAboveItsLimitIsDeclined() throws Exception {
        Activity checkout = pay(new EmvCard("5555555555554444", "301231", "J NOVAK", 10000, false,
                new EmvCard.Application("A0000000041010", "MASTERCARD", 1)), "123.45");

        assertEquals(TransactionStatus.FAILED, TransactionStatus.valueOf(
                new org.json.JSONObject(mCompleted.get(0).getResultJson()).getInt("status")));
        assertTrue(shownScreen(checkout) instanceof TxFailedFragment);
    }

    private Activity start(EmvCard card, String amount) throws Exception {
        Checkouts.newProcess();
        SumUpState.init(RuntimeEnvironment.getApplication());
        mBackend = Checkouts.merchantBackend();
        mBackend.checkout.openShop("M1", "CZ", "CZK", false, true);
        MerchantSettings.of(mBackend).checkoutPreference("M1", 7, "PIN+", "pin+");
        CoreState.logout(); // another merchant of an earlier test logs out
        Checkouts.logIn(Robolectric.buildActivity(Activity.class).setup().get(), 101);
        assertTrue(CoreState.Instance().get(UserModel.class).isLoggedIn());

        Checkouts.pinPlusSetUp();

        // the order, as the SDK's API call leaves it
        kcProduct product = new kcProduct();
        product.setIsCustomItem(true);
        product.setTitle("Coffee");
        kcPrice price = new kcPrice();
        price.setNet(BackendMoneyFormatUtils.formatAmountToHighPrecision(new BigDecimal(amount)));
        product.addPrice(price);
        OrderModel.Instance().addOrderItem(product, 0);

        // the backend's screens of the checkout, where the card is chosen
        CoreState.getBus().register(this);
        Checkouts.location(true);
        String[] flow = new String[1];
        CoreState.getBus().post(new SendCheckoutFlowRequestEvent(new RpcEventProgressHelper.ResponseProgressHandler<rpcEvent>() {
            @Override
            public void onSuccess(rpcEvent event) {
                flow[0] = event.getResultString();
            }

            @Override
            public void onError(rpcEvent event) {
            }
        }, Robolectric.buildActivity(Activity.class).setup().get()));
        waitFor(() -> flow[0] != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutAPIDrivenPageActivity.class).putExtra("json_data", flow[0]);
        CheckoutAPIDrivenPageActivity checkout = Robolectric.buildActivity(CheckoutAPIDrivenPageActivity.class, intent).setup().get();
        Checkouts.choose(checkout, 0);

        // the reader found over Bluetooth is the stand-in, with the card in it
        mReader = Checkouts.pinPlusWith(card);
        return checkout;
    }

    private Activity pay(EmvCard card, String amount) throws Exception {
        Activity checkout = start(card, amount);
        waitFor(() -> !mCompleted.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return checkout;
    }

    @Test
    public void cardWithTwoApplicationsPaysWithTheOneTheCardholderChooses() throws Exception {
        Activity checkout = start(new EmvCard("5555555555554444", "301231", "J NOVAK", 50000, false,
                new EmvCard.Application("A0000000041010", "MASTERCARD", 1),
                new EmvCard.Application("A0000000043060", "MAESTRO", 2)), "99.00");
        waitFor(() -> shownScreen(checkout) instanceof ApplicationSelectionFragment);
        ListView applications = shownScreen(checkout).getView().findViewById(R.id.applications_list);
        assertEquals(2, applications.getCount());

        applications.performItemClick(applications.getChildAt(1), 1, 1);
        waitFor(() -> !mCompleted.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        JsonObject selection = null;
        for (JsonObject request : mBackend.requests) {
            if ("app_selection".equals(request.get("method").getAsString())) {
                selection = request.getAsJsonObject("params");
            }
        }
        assertEquals("A0000000043060", selection.get("aid").getAsString());
        assertTrue(shownScreen(checkout) instanceof ReceiptFragment);
    }

    @Test
    public void cardholderSignsAndTheSignatureIsSentBeforeThePaymentCompletes() throws Exception {
        Activity checkout = start(new EmvCard("4111111111111111", "301231", "J NOVAK", 50000, true,
                new EmvCard.Application("A0000000031010", "VISA", 1)), "45.00");
        waitFor(() -> shownScreen(checkout) instanceof SignatureFragment);
        SignatureView signature = checkout.findViewById(R.id.signature_widget_view);
        long now = android.os.SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 90, 25, 0));
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem confirm = shadowOf(checkout).getOptionsMenu().findItem(R.id.confirm_payment);
        MenuItemCompat.getActionView(confirm).findViewById(R.id.confirm_text).performClick();
        waitFor(() -> !mCompleted.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        JsonObject sent = null;
        for (JsonObject request : mBackend.requests) {
            if ("signature".equals(request.get("method").getAsString())) {
                sent = request.getAsJsonObject("params").getAsJsonObject("signature");
            }
        }
        assertEquals("[[[10,20],[60,40],[90,25]]]", sent.get("strokes").toString());
        assertTrue(shownScreen(checkout) instanceof ReceiptFragment);
    }

    @Test
    public void noCardInTheReaderCancelsThePaymentAsAReaderError() throws Exception {
        Activity checkout = start(null, "12.00");
        waitFor(() -> !mCompleted.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // the reader asked for the card and gave up waiting: the SDK cancelled the payment with the reader's answer
        assertEquals("Insert card", mReader.display());
        JsonObject cancel = null;
        for (JsonObject request : mBackend.requests) {
            if ("cancel".equals(request.get("method").getAsString())) {
                cancel = request.getAsJsonObject("params");
            }
        }
        assertEquals("READER_NOT_RESPOND", cancel.get("reason").getAsString());
        assertEquals(TransactionStatus.READER_ERROR, mCompleted.get(0).getStatus());
        assertTrue(shownScreen(checkout) instanceof TxFailedFragment);
    }

    @Test
    @Config(instrumentedPackages = "com.fenvevo.merchant.ui.Fragments.TxFailedFragment") // its pending time on Robolectric's clock
    public void aPaymentStillPendingThirtySecondsAfterALostConnectionIsCancelledAtTheGateway() throws Exception {
        Activity checkout = start(new EmvCard("5555555555554444", "301231", "J NOVAK", 50000, false,
                new EmvCard.Application("A0000000041010", "MASTERCARD", 1),
                new EmvCard.Application("A0000000043060", "MAESTRO", 2)), "99.00");
        // the gateway waits for the cardholder's choice of application: the payment is pending there
        waitFor(() -> shownScreen(checkout) instanceof ApplicationSelectionFragment);

        // what the card flow reports when the gateway does not answer: the screen polls the status, pending (10)
        CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.SERVER_CONNECTION_LOST));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownScreen(checkout) instanceof TxFailedFragment);
        long lost = SystemClock.uptimeMillis();
        Checkouts.runClockUntil(() -> methods().endsWith("cancel]"));
        assertTrue(SystemClock.uptimeMillis() - lost > 30000);

        // the gateway declines it, the checkout's status is failed, and its failure screen shows
        Checkouts.runClockUntil(() -> "Payment failed".equals(String.valueOf(checkout.getTitle())));
        assertEquals(Checkout.FAILED, mBackend.checkout.transactions.get(0).status);
        assertTrue(shownScreen(checkout) instanceof TxFailedFragment);
        checkout.findViewById(R.id.btn_dismiss).performClick();
        assertTrue(checkout.isFinishing());
    }

    private String methods() {
        List<String> methods = new ArrayList<>();
        synchronized (mBackend.requests) {
            for (JsonObject request : mBackend.requests) {
                String method = request.get("method").getAsString();
                if (GATEWAY.contains(method)) {
                    methods.add(method);
                }
            }
        }
        return methods.toString();
    }

    private static Fragment shownScreen(Activity activity) {
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("checkout");
    }
}
