/*
 * Takes a payment request from another app, arriving as a VIEW URI, as an explicit intent action
 * or as an in-process SDK launch, and turns its parameters into shared API information and a
 * one-item order before starting the server-driven checkout. onSafeCreate works out the callback
 * type, normalises the parameters, strips forbidden keys and fills UserModel.APIInformation and
 * OrderModel. onStart then checks login, validates that state and posts the checkout-flow request,
 * asking for microphone permission first when an audio reader is selected. Replies go back through
 * createAffiliateResponseIntent, either as setResult for a caller that started this for a result,
 * or by launching a callback URI or activity. The user model, order model and reader manager are
 * shared singletons, so clearState and onBackPressed reset them on the way out.
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionInfo;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcPrice;
import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.SendCheckoutFlowRequestEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.ProposalErrorHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.PermissionUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class LoadSumUpPaymentsActivity extends SumUpBaseActivity {
    /**
     * Extra key set to true on the login intent that onStart starts when no user is logged in.
     */
    public static final String EXTRA_AFFILIATE = "isAffiliate";
    public static final String URI_OLD_ACTION_PATTERN = "sumup://";
    public static final String URI_OLD_URL_PATTERN = "https://";
    /**
     * A non-SDK launch whose data URI does not start with this prefix is flagged as started from
     * the old API, which adds legacy duplicate keys to every response.
     */
    public static final String URI_NEW_PATTERN = "sumupmerchant://pay/1.0";
    /**
     * Still accepted next to SUMUP_INTENT_ACTION in getCallbackType for non-SDK launches.
     */
    @Deprecated
    private static final String SUMUP_INTENT_ACTION_OLD = "com.SumUp.LoadSumUpPayments";
    private static final String SUMUP_INTENT_ACTION = "com.fenvevo.payment";
    /**
     * Internal keys added to the normalised parameters so that populateApiInformation receives the
     * callback type and the old-API flag in the same bundle as the caller's values.
     */
    private static final String PARAM_CALLBACK_TYPE = "callback-type";
    private static final String PARAM_IS_STARTED_FROM_OLD_API = "isStartedFromOldApi";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_MICROPHONE_PERMISSION = 0;

    public static final String TRANSACTION_SUCCESSFUL_MESSAGE = "Transaction successful.";
    public static final String TRANSACTION_FAILED_MESSAGE = "Transaction failed.";
    public static final String DUPLICATE_FOREIGN_TX_ID_MESSAGE = "Duplicate foreign transaction ID.";
    public static final String INVALID_AFFILIATE_KEY_MESSAGE = "Invalid affiliate key.";
    /**
     * Created in onStart and handed to CheckoutFlowResponseHandler. It must exist before
     * sendCheckoutRequest runs, including the retry from onRequestPermissionsResult.
     */
    private Dialog mProgressDialog;
    /**
     * Lets onBackPressed reset shared state at most once. onStart sets it before backing out to
     * login, so the parameters already stored survive for the login flow.
     */
    private boolean mReadyToGo;

    /**
     * Filled by CoreState.Instance().inject(this) at the start of onSafeCreate and null before
     * that call.
     */
    @Inject
    ReaderLibManager mReaderLibManager;

    @Inject
    LocationManager mLocationManager;

    @Inject
    UserModel mUserModel;

    @Inject
    EventTracker mTracker;

    @Override
    protected boolean requiresAccessToken() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate for the theme to apply to the window.
        setTheme(R.style.SumUpTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Injection must come first because every later step reads mUserModel or mTracker.
        CoreState.Instance().inject(this);

        // A launch with neither an action nor extras carries no request, so APIInformation is left
        // as it was.
        if (getIntent().getAction() == null && getIntent().getExtras() == null) {
            // No intent was started
            return;
        }

        Intent intent = getIntent();

        // In SDK builds a logged-out user gets result code 8 through setResult alone, without
        // building an affiliate response intent.
        if (CoreState.isSDK() && !mUserModel.isLoggedIn()) {
            Log.w("User is not logged in. Cancelling process");
            cancelCheckout(
                    8,
                    "Log in first before opening Checkout");
            return;
        }

        // Get type of callback
        Bundle parameters = null;

        // getCallbackType and the parameter parsing both report bad input as
        // IllegalArgumentException. The message is shown as a toast and the method returns before
        // the unset parameters are used.
        try {
            String callBackType = getCallbackType(getIntent());

            parameters = ApiUtils.getNormalisedParameters(ApiUtils.getParametersFromIntent(getIntent(), callBackType));
            parameters.putString(PARAM_CALLBACK_TYPE, callBackType);
        } catch(IllegalArgumentException e) {
            Log.e(e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();

            onBackPressed();

            return;
        }

        // Example: a non-SDK launch by SUMUP_INTENT_ACTION with no data URI has a null getData(),
        // so it is marked as started from the old API.
        if (!CoreState.isSDK() && (intent.getData() == null || !intent.getData().toString().startsWith(URI_NEW_PATTERN))) {
            parameters.putBoolean(PARAM_IS_STARTED_FROM_OLD_API, true);
        }

        // An access token is never taken from the calling app.
        if (parameters.containsKey("access-token")) {
            Log.e("Removing forbidden parameter ACCESS_TOKEN for api integration");
            parameters.remove("access-token");
        }

        // Outside SDK builds the tip is dropped here, so populateApiInformation finds no tip to
        // add to the order.
        if (!CoreState.isSDK() && parameters.containsKey("tip-amount")) {
            Log.e("Removing forbidden parameter TIP_AMOUNT");
            parameters.remove("tip-amount");
        }

        // Only stores the request. Validation waits for onStart, after the login check.
        populateApiInformation(parameters);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logged out: open login, set mReadyToGo so the back press keeps the stored request, then
        // leave this activity.
        if (!mUserModel.isLoggedIn()) {
            startAffiliateLoginActivity();

            mReadyToGo = true;

            onBackPressed();

            return;
        }

        // Failures have already been reported by a toast or an affiliate response inside
        // validateApiInformation.
        if (!validateApiInformation()) {
            onBackPressed();

            return;
        }

        // Scanning starts here and is ended in onStop, so it only runs while the activity is
        // visible.
        mLocationManager.startLocationScanning();

        // Not cancellable, so the user cannot dismiss it while the checkout request is in flight.
        mProgressDialog = ProgressDialogHelper.getProcessingDialog(this);
        mProgressDialog.setCancelable(false);

        sendCheckoutRequest();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mLocationManager.endLocationScanning();
    }

    @Override
    public void onBackPressed() {
        // On the first back press, and only if validation has marked the information as populated,
        // the user model is reset and the order pad cleared. Later presses skip this.
        if (!mReadyToGo) {
            mReadyToGo = true;

            if (isApiInformationPopulated()) {
                mUserModel.reset();
                OrderModel.Instance().clearOrderPad();
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the microphone request is handled. A grant retries sendCheckoutRequest; a denial,
        // or an empty grantResults array from an interrupted request, shows the explanation
        // dialog.
        switch (requestCode) {
            case REQUEST_MICROPHONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendCheckoutRequest();
                } else {
                    showMicrophonePermissionExplanation();
                }
                return;
            }
        }
    }

    private void showMicrophonePermissionExplanation() {
        // shouldShowRequestPermissionRationale returns false once the user has chosen not to be
        // asked again. In that case the positive button opens the app settings instead of asking
        // again.
        final boolean canShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.RECORD_AUDIO);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sumup_microphone_permission_request_text)
                .setPositiveButton(canShowExplanation ? R.string.sumup_btn_ok : R.string.sumup_app_permission_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (canShowExplanation) {
                                    PermissionUtils.requestMicrophonePermission(LoadSumUpPaymentsActivity.this, REQUEST_MICROPHONE_PERMISSION);
                                } else {
                                    PermissionUtils.startSettingsActivity(LoadSumUpPaymentsActivity.this);
                                }
                            }
                        }
                )
                .setNeutralButton(R.string.sumup_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling reports result code 7 with receiptSent false;
                        // sendAffiliateResponse then clears state and finishes the activity.
                        sendAffiliateResponse(LoadSumUpPaymentsActivity.this, 7,
                            "Microphone permission was denied", false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void sendCheckoutRequest() {
        // Only these two reader types need the microphone. Without the permission the method
        // requests it and returns, and onRequestPermissionsResult calls it again once permission
        // is granted.
        if (CoreState.isChipSigReaderSelected() || CoreState.isGarneTecGmxAudioSelected()) {
            if (!PermissionUtils.hasMicrophonePermission(this)) {
                PermissionUtils.requestMicrophonePermission(this, REQUEST_MICROPHONE_PERMISSION);
                return;
            }

            // Installed only after the permission check; clearState removes it when the flow ends.
            mReaderLibManager.installHotPlugListener();
        }

        // Posts the request on the bus with this activity and a handler; the handler's onSuccess
        // or onError decides where the flow goes next.
        CoreState.getBus().post(new SendCheckoutFlowRequestEvent(new CheckoutFlowResponseHandler(mProgressDialog),
                this));
    }

    private void startAffiliateLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(EXTRA_AFFILIATE, true);
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's caller on to LoginActivity, so a
        // result set further along still reaches the app that asked for the payment.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
    }

    /**
     * @throws java.lang.IllegalArgumentException
     */
    private String getCallbackType(Intent intent) {
        // An ACTION_VIEW launch with a hierarchical URI gives "callback_url", and an opaque URI
        // such as "x:y" throws. Any other launch must, outside SDK builds, use one of the two
        // accepted actions. It then gives "activity_for_result" when a caller waits for a result
        // and "callback_activity" otherwise.
        Uri uri = intent.getData();
        String callbackType;

        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            ApiUtils.reportApiVersion(mTracker, uri, "uri");

            if (uri.isHierarchical()) {
                callbackType = "callback_url";
            } else {
                throw new IllegalArgumentException("URI is not hierarchical");
            }
        } else {
            if (!CoreState.isSDK()) {
                if (SUMUP_INTENT_ACTION_OLD.equals(intent.getAction()) ||
                        SUMUP_INTENT_ACTION.equals(intent.getAction())) {
                    ApiUtils.reportApiVersion(mTracker, uri, "intent");
                } else {
                    // library case doesn't check action
                    throw new IllegalArgumentException("Unknown Intent Action " + intent.getAction());
                }
            }

            // getCallingActivity is non-null only when this activity was started with
            // startActivityForResult.
            if (getCallingActivity() == null) {
                callbackType = "callback_activity";
            } else {
                callbackType = "activity_for_result";
            }
        }

        return callbackType;
    }

    private boolean validateApiInformation() {
        // Checks the callback target first, which reports only by toast, then the request fields,
        // which report result code 4 to the caller. The populated flag is set only when both pass,
        // and it enables the reset in onBackPressed and the handling in
        // CheckoutFlowResponseHandler.onError.
        UserModel.APIInformation APIInformation = mUserModel.APIInformation();
        if (!isCallbackValidForType(APIInformation)) {
            return false;
        }

        String error =
                getErrorMessageForApiInformation(mUserModel.APIInformation(), mUserModel.getAffiliateKey());

        if (error != null) {
            cancelAffiliateCheckout(4, error);
            return false;
        } else {
            APIInformation.setApiInformationPopulated(true);
            return true;
        }
    }

    private void populateApiInformation(Bundle bundle) {
        UserModel.APIInformation APIInformation = mUserModel.APIInformation();
        // The callback type comes from the internal key added in onSafeCreate, not from the
        // caller.
        APIInformation.setCallbackType(bundle.getString(PARAM_CALLBACK_TYPE, null));

        switch (APIInformation.getCallbackType()) {
            case "callback_url":
                {
                    APIInformation.setCallbackUrl(bundle.getString(ApiParameter.CALLBACK_URI.canonicalName()));

                    APIInformation.setCallbackUrls(
                            bundle.getString(ApiParameter.CALLBACK_URI_SUCCESS.canonicalName()),
                            bundle.getString(ApiParameter.CALLBACK_URI_FAILURE.canonicalName()));
                    break;
                }

            // Nothing is stored here, because the reply goes back through setResult.
            case "activity_for_result":{break;}

            case "callback_activity":
                {
                    // This is the last case, so the missing break has no effect.
                    APIInformation.setCallbackActivity(bundle.getString(ApiParameter.CALLBACK_ACTIVITY.canonicalName()));
                }
        }

        APIInformation.setIsStartedFromOldApi(bundle.getBoolean(PARAM_IS_STARTED_FROM_OLD_API, false));

        // Only non-SDK launches take the affiliate key from the parameters. SDK builds keep the
        // key already held by the user model.
        if (!CoreState.isSDK()) {
            String affiliateKey = bundle.getString(ApiParameter.AFFILIATE_KEY.canonicalName());
            mUserModel.setAffiliateKey(affiliateKey);
        }

        String appId = null;
        // SDK builds use their own package name, which createAffiliateResponseIntent later sets as
        // the reply intent's package. Other launches read the app ID from the parameters, and a
        // URI launch without one gets "android-browser".
        if (CoreState.isSDK()) {
            appId = getApplicationContext().getPackageName();
        } else {
            appId = bundle.getString(ApiParameter.APP_ID.canonicalName());
            if (APIInformation.getCallbackType().equals("callback_url") &&  appId == null){
                appId = "android-browser";
            }
        }

        APIInformation.setAppId(appId);

        // The pad is cleared before the tip and item are added, so the order holds at most the one
        // custom item made from this request.
        OrderModel.Instance().clearOrderPad();

        BigDecimal tipAmount = (BigDecimal) bundle.getSerializable(ApiParameter.TIP_AMOUNT.canonicalName());
        // The tip and amount are kept only when greater than zero. An amount of 0 adds no item, so
        // the order count stays 0 and validation later fails with "Valid amount to charge was not
        // provided".
        if (tipAmount != null && BigDecimalUtils.compareTo(tipAmount, BigDecimal.ZERO) > 0) {
            OrderModel.Instance().setTipAmount(tipAmount);
        }

        BigDecimal amount = (BigDecimal) bundle.getSerializable(ApiParameter.AMOUNT.canonicalName());
        if (amount != null && BigDecimalUtils.compareTo(amount, BigDecimal.ZERO) > 0) {
            String title = bundle.getString(ApiParameter.TITLE.canonicalName());
            addProductToOrderModel(title, amount);
        }

        OrderModel.Instance().setSkipSuccessScreen(bundle.getBoolean(ApiParameter.SKIP_SUCCESS_SCREEN.canonicalName()));

        String currency = bundle.getString(ApiParameter.CURRENCY.canonicalName());
        // Locale.ENGLISH keeps upper-casing independent of the device locale, so "eur" always
        // becomes "EUR".
        if (currency != null)
            currency = currency.toUpperCase(Locale.ENGLISH);
        APIInformation.setCurrency(currency);

        // Receipt data
        APIInformation.setReceiptEmailAddress(bundle.getString(ApiParameter.RECEIPT_EMAIL.canonicalName()));
        APIInformation.setReceiptPhoneNumber(bundle.getString(ApiParameter.RECEIPT_PHONE.canonicalName()));

        Serializable additionalInfo = bundle.getSerializable(ApiParameter.ADDITIONAL_INFO.canonicalName());
        // Taken only when the value is a Map; the unchecked cast assumes String keys and values.
        if (additionalInfo != null && additionalInfo instanceof Map) {
            APIInformation.addAdditionalInfo((Map<String, String>) additionalInfo);
        }

        APIInformation.setForeignTransactionId(bundle.getString(ApiParameter.FOREIGN_TRANSACTION_ID.canonicalName()));
    }

    private void addProductToOrderModel(String title, BigDecimal amount) {
        // A null or empty title falls back to the localised custom-item hint.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.L10N_Order_hint_CustomItem);
        }

        kcProduct product = new kcProduct();
        product.setIsCustomItem(true);
        product.setTitle(title);
        kcPrice price = new kcPrice();
        // The amount is stored as the net price in the backend's high-precision format.
        price.setNet(BackendMoneyFormatUtils.formatAmountToHighPrecision(amount));
        product.addPrice(price);

        OrderModel.Instance().addOrderItem(product, 0);
    }

    public boolean isCallbackValidForType(UserModel.APIInformation APIInformation) {
        // A callback URL setup is valid when the single URL resolves, or when both the success and
        // failure URLs resolve. Example: no single URL and only a success URL gives a toast and
        // false. "activity_for_result" needs no check and passes.
        switch(APIInformation.getCallbackType()) {
            case "callback_url": {
                if(!ApiUtils.isCallbackURLValid(this, APIInformation.getCallbackUrl()) &&
                        !(ApiUtils.isCallbackURLValid(this, APIInformation.getCallbackUrlForSuccess()) &&
                                ApiUtils.isCallbackURLValid(this, APIInformation.getCallbackUrlForFailure()))) {
                    String errorString = "Callback url could not be resolved";

                    Log.e(errorString);

                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();

                    return false;
                }

                break;
            }
            case "callback_activity": {
                if (!ApiUtils.isCallbackActivityValid(this, APIInformation.getCallbackActivity())){
                    // String.format uses the default locale here, which only matters for the toast
                    // text.
                    String errorString = String.format("Activity not found for action: %s", APIInformation.getCallbackActivity());
                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    return false;
                }

                break;
            }
        }

        return true;
    }

    private static String getErrorMessageForApiInformation(UserModel.APIInformation APIInformation, String affiliateKey) {
        // The checks run in a fixed order and the first failure wins. Example: key and app ID
        // present, request currency "EUR" and merchant currency "eur" pass because case is
        // ignored, but an empty order still gives "Valid amount to charge was not provided".
        String error = null;

        if (affiliateKey == null) {
            error = "No affiliate key provided";
        } else if (APIInformation.getAppId() == null) {
            error = "No app ID provided";
        } else if (APIInformation.getCurrency() == null) {
            error = "No currency provided";
        } else if (!OrderModel.Instance().getCurrency().equalsIgnoreCase(APIInformation.getCurrency())) {
            error = "Currency provided doesn't match merchant currency.";
        } else if (OrderModel.Instance().getCount() == 0) {
            error = "Valid amount to charge was not provided";
        }

        return error;
    }


    /**
     * Receives the result of the posted checkout-flow request, starting its parent class with the
     * processing dialog.
     */
    protected class CheckoutFlowResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

        public CheckoutFlowResponseHandler(Dialog dialog) {
            super(dialog);
        }

        @Override
        public void onSuccess(rpcEvent event) {
            // Passes the result JSON to the server-driven checkout page. The forward-result flag
            // lets that page's result reach the original caller, and this activity then finishes.
            final Intent intent = new Intent(LoadSumUpPaymentsActivity.this, CheckoutAPIDrivenPageActivity.class);
            intent.putExtra("json_data", event.getResultString());
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            startActivity(intent);
            finish();
        }

        @Override
        public void onError(rpcEvent event) {
            // Errors are acted on only once validation has populated the API information. Outside
            // SDK builds, errors carrying a proposal go to ProposalErrorHelper. All other errors
            // cancel with code 6 for I/O failures and 2 otherwise, and code 2 becomes failure
            // cause "transaction-failed" in URI replies.
            com.fenvevo.merchant.serverdriven.model.Error error = event.getError();
            if (isApiInformationPopulated()) {
                if (!CoreState.isSDK() && error.hasProposal()) {
                    ProposalErrorHelper.handleProposal(LoadSumUpPaymentsActivity.this, error.getData().getProposal());
                } else {
                    cancelAffiliateCheckout(
                            event.isIOError() ? 6 : 2,
                            error.getMessage());
                }
            }
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
            // The default error message is suppressed for proposal errors, which onError hands to
            // ProposalErrorHelper instead.
            if (!event.getError().hasProposal()) {
                super.showErrorMessage(event);
            }
        }
    }

    private boolean isApiInformationPopulated() {
        return mUserModel.APIInformation().isApiInformationPopulated();
    }

    private void cancelAffiliateCheckout(int resultCode, String message) {
        // The reply intent is built before clearState because it reads APIInformation and the
        // order's transaction, which clearState clears. It is returned through setResult when a
        // caller waits for a result, and launched otherwise.
        Intent intent = createAffiliateResponseIntent(resultCode, message, false);

        if (getCallingActivity() != null) {
            setResult(resultCode, intent);
        } else {
            startActivity(intent);
        }

        clearState();

        onBackPressed();

        LoginActivity.finishStatic();
    }

    private void cancelCheckout(int resultCode, String message) {
        // Used before any API information exists, so the reply is only set as a result with the
        // two smp- extras and no callback is launched.
        Intent intent = new Intent();
        intent.putExtra("smp-result-code", resultCode);
        intent.putExtra("smp-message", message);

        setResult(resultCode, intent);

        finish();
    }

    /**
     * Static so other activities can end an API flow. It follows the same reply, clear and finish
     * order as cancelAffiliateCheckout, but passes the receipt flag through.
     */
    public static void sendAffiliateResponse(Activity activity, int resultCode, String message, boolean receiptSent) {
        Intent intent = createAffiliateResponseIntent(resultCode, message, receiptSent);

        if (activity.getCallingActivity() != null) {
            activity.setResult(resultCode, intent);
        } else {
            activity.startActivity(intent);
        }

        clearState();
        LoginActivity.finishStatic();
        activity.finish();
    }

    private static void clearState() {
        // Static and reads its singletons from CoreState, so sendAffiliateResponse can call it
        // without an instance of this activity.
        OrderModel.Instance().clearOrderPad();
        CoreState.Instance().get(UserModel.class).clearAPIInformation();
        CoreState.Instance().get(ReaderLibManager.class).clearHotPlugListener();
    }

    private static Intent createAffiliateResponseIntent(int resultCode, String message, boolean receiptSent) {

        UserModel.APIInformation APIInformation = CoreState.Instance().get(UserModel.class).APIInformation();

        // Only result code 1 counts as success.
        boolean success = resultCode == 1;

        // Both values stay null when the order has no transaction yet, as in cancellations before
        // payment.
        String transactionCode =
                OrderModel.Instance().getTransaction() != null ? OrderModel.Instance().getTransaction().getTxCode() : null;
        TransactionInfo transactionInfo =
                OrderModel.Instance().getTransaction() != null ? OrderModel.Instance().getTransaction().getTxInfo() : null;

        Intent intent;

        if (APIInformation.getCallbackType().equals("callback_url")) {
            // The single callback URL takes priority; otherwise the success or failure URL is
            // picked by result. Example: code 4 with no single URL goes to the failure URL with
            // smp-status=failed, smp-failure-cause=invalid-param, smp-message and
            // smp-receipt-sent=false.
            Uri uri = Uri.parse(!TextUtils.isEmpty(APIInformation.getCallbackUrl()) ?
                    APIInformation.getCallbackUrl() :
                    (success ? APIInformation.getCallbackUrlForSuccess() : APIInformation.getCallbackUrlForFailure()));

            Uri.Builder builder = uri.buildUpon();

            builder.appendQueryParameter("smp-status", success ? "success" : "failed");

            String failureCause = null;

            // Only codes 2, 3, 4 and 5 get a failure cause; any other code, such as 6 or 7, sends
            // none. Case 4 is last, so it needs no break.
            switch (resultCode) {
                case 3:
                    failureCause = "geolocation-required";
                    break;

                case 2:
                    failureCause = "transaction-failed";
                    break;

                case 5:
                    failureCause = "invalid-token";
                    break;

                case 4:
                    failureCause = "invalid-param";
            }

            if (failureCause != null) {
                builder.appendQueryParameter("smp-failure-cause", failureCause);
            }

            builder.appendQueryParameter("smp-message", message);

            builder.appendQueryParameter("smp-receipt-sent", receiptSent ? "true" : "false");

            // Transaction identifier
            if (!TextUtils.isEmpty(transactionCode)) {
                builder.appendQueryParameter("smp-tx-code", transactionCode);
                // Old-API callers also get the code under the legacy key "tx-code".
                if (APIInformation.isStartedFromOldApi()) {
                    builder.appendQueryParameter("tx-code", transactionCode);
                }
            }

            if (!TextUtils.isEmpty(APIInformation.getForeignTransactionId())) {
                builder.appendQueryParameter("foreign-tx-id", APIInformation.getForeignTransactionId());
            }

            // The reply is an ACTION_VIEW intent for the built URI, which the receiving app
            // resolves.
            intent = new Intent(Intent.ACTION_VIEW, builder.build());

        } else {
            // This branch serves both activity callback types. For "activity_for_result" no
            // callback activity is stored, so the action is null and the intent only carries the
            // extras given to setResult.
            intent = new Intent(APIInformation.getCallbackActivity());
            // In SDK builds the intent is limited to the app ID's package, which is this app's own
            // package name.
            if (CoreState.isSDK() && !TextUtils.isEmpty(APIInformation.getAppId())) {
                intent.setPackage(APIInformation.getAppId());
            }
            intent.putExtra("smp-message", message);
            // For old-API callers each value is repeated under its legacy key: "Response",
            // "Result", "ReceiptSend" and "transactionCode".
            if (APIInformation.isStartedFromOldApi()) {
                intent.putExtra("Response", message);
            }

            intent.putExtra("smp-result-code", resultCode);
            if (APIInformation.isStartedFromOldApi()) {
                intent.putExtra("Result", resultCode);
            }

            intent.putExtra("smp-receipt-sent", receiptSent);
            if (APIInformation.isStartedFromOldApi()) {
                intent.putExtra("ReceiptSend", receiptSent);
            }

            // Transaction identifier
            if (!TextUtils.isEmpty(transactionCode)) {
                intent.putExtra("smp-tx-code", transactionCode);
                if (APIInformation.isStartedFromOldApi()) {
                    intent.putExtra("transactionCode", transactionCode);
                }
            }

            // Transaction details are attached only in SDK builds and only when a transaction
            // exists.
            if (CoreState.isSDK()) {
                if (transactionInfo != null) {
                    intent.putExtra("tx-info", transactionInfo);
                }
            }

            if (!TextUtils.isEmpty(APIInformation.getForeignTransactionId())) {
                intent.putExtra("foreign-tx-id", APIInformation.getForeignTransactionId());
            }
        }
        return intent;
    }
}
