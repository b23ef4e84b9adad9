/*
 * Runs a server-driven checkout flow in one activity, showing each step as a fragment under a
 * single tag or handing off to another activity. A FlowState is built from the JSON intent extra
 * on first creation and kept across recreation by Icepick. Screens are opened by name through
 * openScreen, which consults FlowState, may skip the success screen, tracks the screen and sets
 * the title. Bus events, received only between onResume and onPause, bring new screens,
 * directives, static screens, order updates and transaction results. A cash payment goes from the
 * terminal fragment's enter, through a checkout request and CashCheckoutResponseHandler, into a
 * CompleteTransactionEvent handled by onCompleteTransactionReceived.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.events.ScreenErrorEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.events.ShowCheckoutStaticScreenEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Fragments.AdyenCheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.ApplicationSelectionFragment;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.ChoosePaymentTypeFragment;
import com.fenvevo.merchant.ui.Fragments.ReadCardFragment;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import icepick.Icepick;
import icepick.State;

import java.math.BigDecimal;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Displays payment options, payment progress and the receipt or failed screen for server driven
 * payments.
 */
public class CheckoutAPIDrivenPageActivity extends SumUpBaseActivity {

    /**
     * Intent extras
     */
    public static final String EXTRA_JSON_DATA = "json_data";
    /**
     * Key that openStaticScreen always sets to true in the params bundle of every static screen it
     * opens.
     */
    public static final String EXTRA_PART_OF_CHECKOUT = "part_of_checkout";

    /**
     * Every fragment is shown under this one tag, so getFragment(FRAGMENT_TAG) returns the current
     * screen for back handling, pause, resume and activity results.
     */
    static final String FRAGMENT_TAG = "checkout";

    /**
     * Used both as the tracked screen name for a successful outcome and as the substring searched
     * for in result JSON by determineTransactionStatusForScreens.
     */
    private static final String SCREEN_NAME_TX_SUCCESS = "successful_receipt_screen";

    /**
     * Failure counterpart of SCREEN_NAME_TX_SUCCESS, used in the same two ways.
     */
    private static final String SCREEN_NAME_TX_FAILURE = "failed_transaction_screen";

    private TextView mTotalAmountTv;

    private View mTotalBarView;

    /**
     * Standalone tip bar that updateTipBar shows or hides.
     */
    private View mTipBarView;

    /**
     * Label found inside the total bar, not the tip bar; updateTipLabel controls it.
     */
    private TextView mTipLabelTv;

    @Inject
    EventTracker mTracker;

    @Inject
    ReaderLibManager mReaderLibManager;

    @Inject
    UserModel mUserModel;

    @Inject
    LocationManager mLocationManager;

    /**
     * Saved and restored by Icepick, so it is null only on first creation; onSafeCreate builds the
     * flow and opens the first screen only in that case.
     */
    @State
    FlowState mFlowState;

    /**
     * Set in onPause when the card-reading or Adyen fragment is current, and cleared in onResume
     * only when the current fragment is TxFailedFragment. It is not saved state, so it starts
     * false on a recreated activity.
     */
    private boolean mWentToBackgroundDuringPayment;

    /**
     * Returns true if all the requirements are met to skip the success screen, else false.
     * <br>
     * This screen is skipped if the app has been set to "auto finish" (skip success screen) in
     * settings, the transaction is successful and the screen data is set as skippable from the server.
     */
    private boolean canSkipSuccessScreen(final String screenName) {
        // The null checks come first because getTxResult is unboxed in the third condition; a
        // missing transaction or result short-circuits to false. All five conditions must hold to
        // skip.
        return (OrderModel.Instance().getTransaction() != null
                && OrderModel.Instance().getTransaction().getTxResult() != null
                && OrderModel.Instance().getTransaction().getTxResult()
                && mFlowState.getScreenData(screenName).isSkippable()
                && OrderModel.Instance().skipSuccessScreen());
    }

    /**
     * Refines only an UNKNOWN status by a plain substring search of the raw JSON. For example,
     * UNKNOWN with JSON containing "successful_receipt_screen" gives SUCCESSFUL. If both names
     * appear, success wins because it is checked first. Any known status passes through unchanged.
     */
    private static TransactionStatus determineTransactionStatusForScreens(final TransactionStatus status,
                                                                          final String resultJson) {
        if (status == TransactionStatus.UNKNOWN) {
            if (resultJson.contains(SCREEN_NAME_TX_SUCCESS)) {
                return TransactionStatus.SUCCESSFUL;
            } else if (resultJson.contains(SCREEN_NAME_TX_FAILURE)) {
                return TransactionStatus.FAILED;
            } else {
                return status;
            }
        } else {
            return status;
        }
    }

    /**
     * Returns the name of the first screen created from the JSON extra. It returns null when
     * extras are null, the key is absent or parsing fails; on a parse failure the error screen has
     * already been shown.
     */
    private String fillScreenWithData(final Bundle extras) {
        String screenToOpen = null;
        if (extras != null && extras.containsKey(EXTRA_JSON_DATA)) {
            try {
                screenToOpen = mFlowState.createScreens(extras.getString(EXTRA_JSON_DATA));
            } catch (final JsonParsingException e) {
                handleErrorCase("Error parsing json response", e);
            }
        }
        return screenToOpen;
    }

    private void findViews() {
        mTotalBarView = findViewById(R.id.order_total_bar);
        mTotalAmountTv = (TextView) findViewById(R.id.right_label);
        mTipBarView = findViewById(R.id.tip_bar);
        // mTipLabelTv is looked up inside mTotalBarView, so the total bar must be found first.
        mTipLabelTv = (TextView) mTotalBarView.findViewById(R.id.tip_label);
    }

    private String getFormattedTipAmount() {
        String currency = OrderModel.Instance().getCurrency();
        return LocalMoneyFormatUtils.formatAmount(getTipAmount(), currency);
    }

    /**
     * Recomputed from the order on every call, so the tip bar and label always reflect the latest
     * amounts.
     */
    private BigDecimal getTipAmount() {
        return OrderModel.Instance().calculateAmounts().tipAmount();
    }

    /**
     * ex may be null, as callers pass null when nothing was thrown. The generic failure screen
     * replaces the current one without a back stack entry.
     */
    private void handleErrorCase(String message, Exception ex) {
        Log.e(message, ex);
        CoreState.getBus().post(new ScreenErrorEvent());

        // Present a generic error screen.
        showFragment(TxFailedFragment.newInstanceForConnectionLost(), false);
    }

    private void openScreen(String screenName) {
        // The event-driven path always adds the opened screen to the back stack.
        openScreen(screenName, true);
    }

    /**
     * Looks the ref up in the static registry. A fragment entry is shown here with a back stack
     * entry. An activity entry is started with the params, and this activity then finishes.
     */
    private void openStaticScreen(final String screenRef, @Nullable Bundle params) {
        if (params == null) {
            params = new Bundle();
        }

        // Writes into the caller's bundle when one is given, or into a new one when params is
        // null.
        params.putBoolean(CheckoutAPIDrivenPageActivity.EXTRA_PART_OF_CHECKOUT, true);

        final StaticScreenEntry screenEntry = FlowState.getStaticScreenForRef(screenRef);

        if (screenEntry == null) {
            // An unknown ref ends in the generic error screen rather than an exception.
            handleErrorCase("Unknown static screen: " + screenRef, null);
            return;
        }

        // In SDK mode the payment settings screen is refused with a toast, and the current screen
        // stays.
        if (screenEntry.getActivityClass().equals(PaymentSettingsActivity.class)) {
            if (CoreState.isSDK()) {
                Toast.makeText(this, R.string.checkout_sdk_no_payment_settings, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Tracked only once the screen is known to open, after the unknown-ref and SDK checks.
        trackScreen(screenRef);
        if (screenEntry.isFragment()) {
            final Fragment fragment = Fragment.instantiate(this, screenEntry.getActivityClass().getName(),
                    params);
            // The terminal fragment's enter starts a cash checkout; its amount, width and name
            // arguments are ignored here, and the checkout uses the order model.
            if (fragment instanceof TerminalFragment) {
                ((TerminalFragment) fragment).setOnEnterListener(new TerminalFragment.OnEnterListener() {
                    @Override
                    public void onEnter(BigDecimal amount, int tipColumnWidth, String screenName) {
                        onHandleEnterForCashPayment();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
            showFragment(fragment, true);
        } else {
            final Intent i = new Intent(this, screenEntry.getActivityClass());
            i.putExtras(params);
            startActivity(i);
            // Finishing here ends the flow in this activity once control passes to a standalone
            // screen.
            finish();
        }
    }

    private void redirectToLoginActivity() {
        final Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    private void setScreenTitle(final String title) {
        // A null title leaves the previous title in place.
        final boolean hasTitle = title != null;
        if (hasTitle) {
            setTitle(title);
        }
    }

    private void showReceiptFragment() {
        // Assumes the order holds a transaction, because getTransaction() is dereferenced
        // directly.
        showFragment(ReceiptFragment.newInstance(OrderModel.Instance().getTransaction().getTxCode()), false);
    }

    private void showTransactionFailedFragment(final String errorMessage, final TransactionStatus transactionStatus, final int errorCode) {
        showFragment(TxFailedFragment.newInstance(errorMessage, transactionStatus, errorCode), false);
    }

    private void trackScreen(final String screenName) {
        // For example, screen name "receipt" is tracked as "/checkout/receipt".
        mTracker.screen(String.format("/checkout/%s", screenName));
    }

    private void updateTotalBar() {
        // Called once during creation and again on every OrderUpdatedEvent, so the bar follows
        // order changes.
        final BigDecimal total = OrderModel.Instance().calculateAmounts().totalAmount();
        final String totalText = LocalMoneyFormatUtils.formatAmount(total, OrderModel.Instance().getCurrency());
        mTotalAmountTv.setText(totalText);
    }

    /**
     * see {@link android.support.v4.app.FragmentActivity#onActivityResult(int, int, Intent)}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Fragment currentFragment = getFragment(FRAGMENT_TAG);
        // Only request code 10 is handled, and only while ChoosePaymentTypeFragment is current. OK
        // selects the option, a cancel shows the dialog and any other result code throws
        // IllegalStateException.
        if (requestCode == 10
                && currentFragment instanceof ChoosePaymentTypeFragment) {
            final ChoosePaymentTypeFragment fragment = (ChoosePaymentTypeFragment) currentFragment;

            switch (resultCode) {
                case RESULT_OK:
                    fragment.onPaymentOptionSelected();
                    break;
                case RESULT_CANCELED:
                    fragment.showCustomDialogAlert();
                    break;
                default:
                    throw new IllegalStateException("Invalid result code = " + resultCode);
            }
        }
    }

    /**
     * see {@link android.app.Activity#onBackPressed()}
     */
    @Override
    public void onBackPressed() {
        final Fragment fragment = getFragment(FRAGMENT_TAG);
        // popBackStackImmediate returns false when there is nothing to pop, and then normal back
        // handling continues below.
        if (fragment instanceof ApplicationSelectionFragment && getSupportFragmentManager().popBackStackImmediate()) {
            return; // shown over the card-reading screen, which goes on with the cardholder's choice
        }
        if (fragment != null && fragment instanceof CheckoutFragment) {
            // The current checkout fragment gets the first chance. If it declines and this is an
            // affiliate transaction, a failure response with code 2 is sent before the default
            // back behaviour runs.
            final boolean handled = ((CheckoutFragment) fragment).handleOnBackPressed();
            if (handled) {
                return;
            }
            if (mUserModel.isAffiliateTransaction()) {
                LoadSumUpPaymentsActivity.sendAffiliateResponse(CheckoutAPIDrivenPageActivity.this,
                        2, "Transaction failed.", false);
            }
        }
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompleteTransactionReceived(final CompleteTransactionEvent event) {
        // Kept in a local so that screen-carrying results can refine an UNKNOWN status.
        TransactionStatus status = event.getStatus();
        if (event.hasScreens()) {
            final String resultJson = event.getResultJson();
            // Result screens go through the same path as screens pushed by the server, including
            // the success-screen skip.
            onScreensReceived(new CheckoutScreensReceivedEvent(resultJson));
            status = determineTransactionStatusForScreens(status, resultJson);
        } else if (event.isSuccessful()) {
            showReceiptFragment();
            trackScreen(SCREEN_NAME_TX_SUCCESS);
        } else {
            showTransactionFailedFragment(event.getErrorMessage(), event.getStatus(), event.getErrorCode());
            trackScreen(SCREEN_NAME_TX_FAILURE);
        }

        // Record the result of this transaction.
        if (status != TransactionStatus.UNKNOWN) {
            // Skipped when the status is still UNKNOWN after refinement, so only known outcomes
            // are timed.
            mTracker.endFullCheckoutTiming(status);
            mTracker.recordCheckoutReaderTiming(status);
        }
    }

    /**
     * see {@link com.fenvevo.merchant.ui.Activities.SumUpBaseActivity#onCreate(android.os.Bundle)}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme is set before super.onCreate so it applies when views are inflated.
        setTheme(R.style.SumUpTheme);
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends a cash checkout request for the current order.
     */
    protected void onHandleEnterForCashPayment() {
        // The payment type is set to 1 on the shared order before the request is posted. The
        // response comes back to CashCheckoutResponseHandler.
        Directive directive = Directive.createForApiCall(Directive.Api.TRIANGLE, Directive.Method.CHECKOUT);
        OrderModel.Instance().setPaymentType(1);
        CoreState.getBus().post(new SendCheckoutRequestEvent(directive, new CashCheckoutResponseHandler(), null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderUpdated(final OrderUpdatedEvent event) {
        updateTotalBar();
    }

    /**
     * see {@link android.support.v4.app.FragmentActivity#onPause()}
     */
    @Override
    public void onPause() {
        // Leaving while card reading is in progress is remembered, so a failure screen shown
        // afterwards can re-query the status.
        super.onPause();

        final Fragment fragment = getFragment(FRAGMENT_TAG);
        if (fragment != null && fragment instanceof CheckoutFragment) {
            ((CheckoutFragment) fragment).handleActivityOnPause();
        }

        if (fragment != null) {
            if (fragment instanceof ReadCardFragment || fragment instanceof AdyenCheckoutFragment) {
                mWentToBackgroundDuringPayment = true;
            }
        }

        // Unregistering here and registering in onResume means bus events are handled only while
        // this activity is in the foreground.
        CoreState.getBus().unregister(this);

        // Disable location scanning. It will be re-enabled if the Activity is resumed.
        // see #onResume
        mLocationManager.endLocationScanning();
    }

    /**
     * see {@link android.support.v4.app.FragmentActivity#onResume()}
     */
    @Override
    public void onResume() {
        super.onResume();

        final Fragment fragment = getFragment(FRAGMENT_TAG);
        if (fragment != null && fragment instanceof CheckoutFragment) {
            ((CheckoutFragment) fragment).handleActivityOnResume();
        }

        CoreState.getBus().register(this);

        mLocationManager.startLocationScanning();

        // The flag is consumed only when a failure screen is current; otherwise it stays set for a
        // later resume.
        if (mWentToBackgroundDuringPayment && fragment != null && fragment instanceof TxFailedFragment) {
            mWentToBackgroundDuringPayment = false;
            ((TxFailedFragment) fragment).sendGetTransactionStatusRequestEvent();
        }
    }


    /**
     * see {@link com.fenvevo.merchant.ui.Activities.SumUpBaseActivity#onSafeCreate(android.os.Bundle)}
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        setTheme(R.style.SumUpTheme);
        // Injection must happen before mUserModel and the other injected fields are used below.
        CoreState.Instance().inject(this);

        // A user who is not logged in ends the activity before any layout is set.
        if (!mUserModel.isLoggedIn()) {
            this.finish();
            return;
        }

        if (mUserModel.isAffiliateTransaction() && CoreState.isGarneTecSelected()) {
            // For affiliate transactions with the checked reader selected, the device is woken
            // only if it is not ready to transmit.
            if (!mReaderLibManager.isReadyToTransmit()) {
                mReaderLibManager.cleanAndWakeGarneTecDevice();
            }
        }

        //Clear Order Model ID and Host for Multiple Transactions
        OrderModel.Instance().resetServerTransactionDetails();

        // Restore must happen before the mFlowState null check, or the flow would be rebuilt after
        // every recreation.
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.activity_checkout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Uses the same API value as the cash checkout directive built in
        // onHandleEnterForCashPayment.
        CoreState.Instance().getCheckoutFlowController().setApi(Directive.Api.TRIANGLE);

        final String screen;
        if (mFlowState == null) {
            mFlowState = new FlowState();
            // Create the needed screen(s) and open the first screen.
            screen = fillScreenWithData(getIntent().getExtras());
            // The first screen has no back stack entry.
            openScreen(screen, false);
        }

        // Views must be found after setContentView and before updateTotalBar, which writes to
        // mTotalAmountTv.
        findViews();

        updateTotalBar();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Also called directly from onCompleteTransactionReceived, not only from the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreensReceived(final CheckoutScreensReceivedEvent event) {
        // Add the newly received screens and open the first one.
        openScreen(mFlowState.addScreens(event.getResult()));
    }

    /**
     * Opens the screen referenced by the event's directive in the Checkout flow.
     *
     * @param event a {@link ShowCheckoutScreenEvent} carrying the directive to handle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowCheckoutScreen(final ShowCheckoutScreenEvent event) {
        final Directive directive = event.getDirective();
        // Pass-through params are merged into the order before the directive is acted on.
        if (directive.getPassThroughParams() != null) {
            OrderModel.Instance().addPassThroughParams(directive.getPassThroughParams());
        }

        switch (directive.getAction()) {
            case OPEN_STATIC_SCREEN:
                openStaticScreen(directive.getScreenRef(), directive.getParamsAsBundle());
                break;
            case OPEN_SCREEN:
                openScreen(directive.getScreenRef());
                break;
            default:
                // Unknown actions are only logged; the current screen stays.
                Log.e("Unknown directive action in showCheckoutScreen: " + directive.getAction());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowStaticScreen(final ShowCheckoutStaticScreenEvent showCheckoutScreenEvent) {
        openStaticScreen(showCheckoutScreenEvent.getScreenName(), showCheckoutScreenEvent.getExtras());
    }

    @Override
    public void showFragment(final Fragment fragment, final boolean addToBackStack) {
        // Every fragment is shown under FRAGMENT_TAG, which is what getFragment lookups elsewhere
        // rely on.
        showFragment(fragment, FRAGMENT_TAG, addToBackStack);
    }

    public void updateTipBar(boolean isOrderAmountOnly) {
        // Shown only for an order-amount-only view with a positive tip. A tip of 0.00 compares as
        // not greater than zero, so the bar is hidden.
        if (isOrderAmountOnly && BigDecimalUtils.compareTo(getTipAmount(), BigDecimal.ZERO) > 0) {
            String tipAmountFormatted = getString(R.string.sumup_tipping_tip_added, getFormattedTipAmount());
            mTipBarView.setVisibility(View.VISIBLE);
            // This label is looked up in the tip bar each time; it is a different view from
            // mTipLabelTv in the total bar.
            TextView tipLabel = (TextView) mTipBarView.findViewById(R.id.tip_label);
            tipLabel.setText(tipAmountFormatted);
        } else {
            mTipBarView.setVisibility(View.GONE);
        }
    }

    public void updateTipLabel(boolean isOrderAmountOnly) {
        // Same condition as updateTipBar, but it fills the hint label inside the total bar.
        if (isOrderAmountOnly && BigDecimalUtils.compareTo(getTipAmount(), BigDecimal.ZERO) > 0) {
            mTipLabelTv.setVisibility(View.VISIBLE);
            String tipAmountFormatted = getString(R.string.sumup_tipping_signature_including_tip_hint, getFormattedTipAmount());
            mTipLabelTv.setText(tipAmountFormatted);
        } else {
            mTipLabelTv.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the screen at the given ref-id. Either onScreensReceived or
     * fillScreenWithData needs to be called before in order to add screens and to
     * create a screen flow.<br>
     * If the screen corresponds to the success screen, then this activity is finished if
     * the transaction is successful and the success screen display was disabled in the app
     * settings.
     */
    private void openScreen(final String screenName, final boolean addToBackStack) {
        // Checked before the screen is built, so a skipped success screen is never created. When
        // API information is populated, a success response with code 1 is sent before finishing.
        if (canSkipSuccessScreen(screenName)) {
            if (mUserModel.APIInformation().isApiInformationPopulated()) {
                LoadSumUpPaymentsActivity.sendAffiliateResponse(CheckoutAPIDrivenPageActivity.this,
                        1, "Transaction successful.", false);
            }
            this.finish();
            return;
        }
        // A null screen, such as an unknown name, leads to the generic error screen.
        final Fragment screen = mFlowState.getScreen(screenName);
        if (screen == null) {
            handleErrorCase("Could not create screen for: " + screenName, null);
        } else {
            trackScreen(screenName);
            setScreenTitle(mFlowState.getScreenData(screenName).getTitle());

            // When this reader-type check holds, a card-reading screen is not shown; the user goes
            // to login and this activity finishes.
            if (screen instanceof ReadCardFragment && CoreState.isPaylevenReaderType()) {
                new StringBuilder("Relogin required. Not a SumUp reader. Reader type: ").append(CoreState.getReaderType());
                redirectToLoginActivity();
            } else {
                showFragment(screen, addToBackStack);
            }

        }
    }

    /**
     * Shows a processing dialog while the cash checkout request runs.
     */
    private class CashCheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
        private CashCheckoutResponseHandler() {
            super(ProgressDialogHelper.getProcessingDialog(CheckoutAPIDrivenPageActivity.this));
        }

        @Override
        public void onSuccess(final rpcEventCheckout result) {
            // Transaction ids and info are stored on the order before the completion event is
            // posted, so later screens such as the receipt can read them.
            TransactionHelper.storeTransactionIdsForOrder(result);
            TransactionHelper.storeTransactionInfo(result);
            TransactionStatus status = result.getTransactionStatus();
            String resultString = result.getResultString();
            // Routes the cash result through the same completion handler that card payments use.
            CoreState.getBus().post(new CompleteTransactionEvent(result.getCheckoutTransactionId(), status, resultString));
        }

        @Override
        public void onError(final rpcEvent error) {
			/* Nothing to do here */
        }
    }
}
