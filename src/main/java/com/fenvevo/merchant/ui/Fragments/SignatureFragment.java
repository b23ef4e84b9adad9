/*
 * Shows the card-payment signature page: it fills a SignatureView with card, amount and legal text
 * from a SignatureData argument, waits for a signature, then sends the signature JSON down one of
 * several checkout routes. The route depends on argument flags, the payment API in use and the
 * reader type. onCreateView must run first, because it reads the arguments and builds the mParams
 * used by every later step; onCreateOptionsMenu then wires the confirm button, which stays
 * disabled until onSignatureChanged produces a non-null signature. Two inner response handlers
 * report results by handing CompleteTransactionEvent objects to CoreState.getBus(), and onResume
 * resends a result stored in mReveivedEvent. While the fragment is resumed, the host window is
 * forced into fullscreen landscape.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.BrandingLogo;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Views.SignatureView;
import com.fenvevo.merchant.ui.animations.AnimationFactory;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

public class SignatureFragment extends CheckoutFragment implements SignatureView.ChangeListener {
    /**
     * Number of trailing digits passed to Utils.maskNumber as unmasked, for every signature type.
     */
    private static final int UNMASKED_DIGITS = 4;
    /**
     * ELV types request only this many characters through getSubstringOfCardNumber before masking,
     * so 6 characters go in with 4 of them unmasked.
     */
    private static final int ELV_DIGITS_TO_SHOW = 6;
    public static final String EXTRA_SIGNATURE_SCREEN = "signature_screen";
    /**
     * setFragmentArguments checks only whether this key and the next are present and never reads
     * the stored value, so even a stored false sets the flag.
     */
    public static final String EXTRA_IS_BACKEND_DRIVEN_SCREEN = "is_backend_driven_screen";
    public static final String EXTRA_IS_ADYEN_CHECKOUT = "is_adyen_checkout";

    private SignatureView mSignatureView;
    private ViewAnimator mViewAnimator;
    private ViewFlipper mViewFlipper;

    private MenuItem mConfirmItem;
    private MenuItem mCancelLegalItem;
    private TextView mConfirmText;
    private TextView mLegalTextFlipView;
    private SignatureData mScreenData;
    private Params mParams;
    /**
     * Checkout result stored by CheckoutResponseHandler; onResume turns it into a
     * CompleteTransactionEvent and then clears it.
     */
    private rpcEvent mReveivedEvent;
    private boolean mIsBackendDrivenScreen;
    private boolean mIsAdyenSignature;
    /**
     * Assigned only on the Adyen paths; onPause dismisses it when one exists.
     */
    private Dialog mProcessingIndicator;
    /**
     * Set when confirm is tapped; after that, back presses on the signature page are consumed
     * without offering the cancel dialog.
     */
    private boolean mIsSignatureConfirmed;
    /**
     * Latest SignatureView.toJson result; null means there is no usable signature yet, and the
     * confirm text stays disabled.
     */
    private JSONObject mSignatureData;
    private boolean mIsStoneSignature;

    @Inject
    ImageLoader mImageLoader;
    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;
    @Inject
    AdyenLibManager mAdyenLibManager;
    @Inject
    ReaderLibManager mReaderLibManager;

    public SignatureFragment() {
        CoreState.Instance().inject(this);
    }

    private void setFragmentArguments(Bundle args) {
        // Arguments must be present and must hold a SignatureData, because later steps dereference
        // mScreenData without checks.
        mScreenData = (SignatureData) args.getSerializable(EXTRA_SIGNATURE_SCREEN);
        mIsBackendDrivenScreen = args.containsKey(EXTRA_IS_BACKEND_DRIVEN_SCREEN);
        mIsAdyenSignature = args.containsKey(EXTRA_IS_ADYEN_CHECKOUT);
        mIsStoneSignature = CoreState.getReaderType() == ReaderType.PAX_STONE_READER;
        // A fresh Params is built on every onCreateView; sendCheckoutRequest writes the signature
        // into it before each send, replacing any earlier value.
        mParams = new Params();
    }

    public static SignatureFragment newInstance(SignatureData ss) {
        Bundle bdl = new Bundle();
        bdl.putSerializable(SignatureFragment.EXTRA_SIGNATURE_SCREEN, ss);
        // Only the key's presence matters, so fragments built here are always backend driven and
        // never run addStaticScreenData.
        bdl.putSerializable(EXTRA_IS_BACKEND_DRIVEN_SCREEN, true);
        SignatureFragment sf = new SignatureFragment();
        sf.setArguments(bdl);

        return sf;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFragmentArguments(getArguments());

        // Static screens get their business name, amount and legal text filled in locally; this
        // must happen before fillSignatureView, which reads them.
        if (!mIsBackendDrivenScreen) {
            addStaticScreenData();
        }

        View root = inflater.inflate(R.layout.fragment_signature_view, container, false);

        // Both fields reference the same view: the ViewAnimator reference drives page flips, and
        // the ViewFlipper reference receives the co-branding background.
        mViewAnimator = (ViewAnimator) root.findViewById(R.id.signature_flipper);
        mViewFlipper = (ViewFlipper) root.findViewById(R.id.signature_flipper);
        mLegalTextFlipView = (TextView) root.findViewById(R.id.legal_text);
        mSignatureView = (SignatureView) root.findViewById(R.id.signature_widget_view);

        mSignatureView.setOnChangeListener(this);

        fillSignatureView(mScreenData);
        setHasOptionsMenu(true);
        setCoBrandingImage();
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.signature, menu);
        mConfirmItem = menu.findItem(R.id.confirm_payment);
        mCancelLegalItem = menu.findItem(R.id.cancel_legal_page);

        View innerConfirmContainer = MenuItemCompat.getActionView(mConfirmItem);
        mConfirmText = (TextView) innerConfirmContainer.findViewById(R.id.confirm_text);

        // A null pay text keeps the layout's default label.
        if (mScreenData.getPayButtonText() != null) {
            mConfirmText.setText(mScreenData.getPayButtonText());
        }

        mConfirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set first so that back presses are consumed while the request is
                // pending; enableUi(false) detaches the change listener so further strokes cannot
                // re-enable confirm.
                mIsSignatureConfirmed = true;
                enableUi(false);
                if (mIsAdyenSignature) {
                    mProcessingIndicator = ProgressDialogHelper.getProcessingDialog(getActivity());
                    mAdyenLibManager.finalizeSignature(mSignatureView.getSignatureAsBitmap(), mSignatureData);
                } else {
                    sendCheckoutRequest();
                }
            }
        });

        mConfirmText.setEnabled(false);  // Always disabled when page opens

        mSignatureView.setViewAnimator(mViewAnimator);
        mSignatureView.setConfirmItem(mConfirmItem);
        mSignatureView.setCancelLegalItem(mCancelLegalItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancelling the legal page flips back to the signature page, and the super result is
        // still returned.
        if (item.getItemId() == R.id.cancel_legal_page) {
            openSignatureLayout();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleOnBackPressed() {
        // A visible confirm item means the signature page is showing; otherwise the legal text
        // page is showing, and back only flips to the signature page.
        if (mConfirmItem.isVisible()) {
            if (mIsSignatureConfirmed) {
                return true;
            }

            // On a positive answer, the cancel path mirrors the send route chosen in
            // sendCheckoutRequest.
            showConfirmCancelPayment(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disabled so that a signature cannot be submitted once cancellation
                            // has started.
                            mConfirmText.setEnabled(false);
                            if (mIsAdyenSignature) {
                                mProcessingIndicator = ProgressDialogHelper.getProcessingDialog(getActivity());
                                mAdyenLibManager.abortSignature();
                            } else if (mIsBackendDrivenScreen) {
                                // TxGw e-commerce reader, manual entry and Stone reader flows
                                // cancel through SendCancelPaymentEvent, whose handler reports
                                // CANCELLED_IN_APP on success; other backend-driven flows send an
                                // EMV CANCEL user action instead.
                                if (isEcomChipOrManualEntry() || mIsStoneSignature) {
                                    CoreState.getBus().post(new SendCancelPaymentEvent(EmvCancelReason.CANCELLATION_BY_USER,
                                            new TxGwSignatureResponseHandler(TransactionStatus.CANCELLED_IN_APP)));
                                } else {
                                    CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
                                }
                            } else {
                                // A static screen completes locally with no transaction id and
                                // records a user cancel with the tracker.
                                CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP_LOCAL));
                                mTracker.checkoutEvent("cancel", "user_cancelled");
                            }
                        }
                    }, null);
        } else {
            openSignatureLayout();
        }

        // Always true, so the default back handling never runs while this fragment is shown.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having already loaded mScreenData.
        getActivity().setTitle(mScreenData.getToBusiness());
    }

    private boolean isEcomChipOrManualEntry() {
        Directive.Api api = CoreState.Instance().getPaymentController().getApi();
        return api == Directive.Api.TXGW_ECOM_READER
                || api == Directive.Api.TXGW_MANUAL_ENTRY;
    }

    private void sendCheckoutRequest() {
        // mSignatureData is non-null here, because confirm is enabled only after
        // onSignatureChanged returns non-null JSON.
        mParams.put(Params.Key.SIGNATURE, mSignatureData);

        // Backend-driven TxGw or Stone flows send a SendSignatureEvent whose handler reports
        // SUCCESSFUL; other backend-driven flows send an EMV SIGNATURE user action carrying the
        // params and a processing dialog; static screens use the retrying CheckoutResponseHandler.
        if (mIsBackendDrivenScreen) {
            if (isEcomChipOrManualEntry() || mIsStoneSignature) {
                CoreState.getBus().post(new SendSignatureEvent(mParams, new TxGwSignatureResponseHandler(TransactionStatus.SUCCESSFUL)));
            } else {
                CoreState.getBus().post(
                        new EmvUserActionEvent(EmvUserActionEvent.UserAction.SIGNATURE)
                                .setParams(mParams)
                                .setProgressDialog(ProgressDialogHelper.getProcessingDialog(getActivity())));
            }
        } else {
            sendCheckoutRequest(new CheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(getActivity())));
        }
    }

    /**
     * Retries pass the same handler instance back in, so its retry count carries over between
     * attempts.
     */
    private void sendCheckoutRequest(CheckoutResponseHandler responseHandler) {
        CoreState.getBus().post(new SendCheckoutRequestEvent(responseHandler, mParams, mReaderLibManager.getCurrentDeviceInfo()));
    }

    private String getParceladosString() {
        // The cast assumes the installments pass-through value is stored as a Double.
        Double installmentsDouble = (Double) OrderModel.Instance().getPassThroughParams().get(Params.PassThroughKey.INSTALLMENTS);
        // For example, 3.0 gives the parcelados string formatted with 3, while a missing value or
        // 1.0 gives null, which is passed on to setParceladosText.
        return installmentsDouble == null || installmentsDouble < 2 ? null : getString(R.string.signature_in_parcelados, installmentsDouble.intValue());
    }

    /**
     * Type and legal text are read from mScreenData rather than from data, so callers are expected
     * to pass mScreenData.
     */
    public void fillSignatureView(SignatureData data) {
        mSignatureView.inflateViewForSignatureType(data.getType());
        mSignatureView.setCardHolderName(data.getCardholderName());
        mSignatureView.setAmount(data.getAmount());
        mSignatureView.setCardSchemeLogoUrl(data.getCardSchemeLogo());

        String maskedCardNumber = null;
        String legalText = mScreenData.getLegalText();

        // Types not listed here leave maskedCardNumber null.
        switch (mScreenData.getType()) {
            case SIGNATURE_CREDIT:
                mSignatureView.setLegalText(legalText);
                mSignatureView.setParceladosText(getParceladosString());
                maskedCardNumber = Utils.maskNumber(data.getCardNumber(), UNMASKED_DIGITS);
                break;
            case SIGNATURE_ELV:
                // ELV shows the short text on the signature page and puts the full text on the
                // flip view; the flag is true only when the full text is non-empty.
                mSignatureView.setShortLegalText(mScreenData.getShortLegalText(), !TextUtils.isEmpty(legalText));
                mLegalTextFlipView.setText(legalText);
                maskedCardNumber = Utils.maskNumber(data.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW), UNMASKED_DIGITS);
                break;
            case SIGNATURE_ELV_LONG:
                mSignatureView.setLegalText(legalText);
                maskedCardNumber = Utils.maskNumber(data.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW), UNMASKED_DIGITS);
                break;
        }

        mSignatureView.setCardNumber(maskedCardNumber);
    }

    @Override
    public void onSignatureChanged(SignatureView signatureView) {
        // Runs on every stroke change, so confirm follows whether the current drawing yields JSON.
        mSignatureData = signatureView.toJson();
        mConfirmText.setEnabled(mSignatureData != null);
    }

    /**
     * Flips from the legal page back to the signature page and swaps the menu items;
     * handleOnBackPressed tests this visibility to tell which page is showing.
     */
    public void openSignatureLayout() {
        AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
        mConfirmItem.setVisible(true);
        mCancelLegalItem.setVisible(false);
    }

    /**
     * Removing the listener while disabled stops onSignatureChanged from re-enabling confirm
     * during submission.
     */
    private void enableUi(boolean enabled) {
        mSignatureView.setEnabled(enabled);
        mSignatureView.setOnChangeListener(enabled ? this : null);
        mConfirmText.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();

        setLandscapeOrientation(true);

        // A stored result is reported again: an error as SERVER_CONNECTION_LOST with its
        // transaction id, otherwise with the checkout's id and status; it is then cleared so each
        // stored result is sent once.
        if (mReveivedEvent != null) {
            if (mReveivedEvent.isError()) {
                CoreState.getBus().post(new CompleteTransactionEvent(mReveivedEvent.getTransactionId(), TransactionStatus.SERVER_CONNECTION_LOST, mReveivedEvent.getResultString()));
            } else {
                // The cast holds because non-error results are stored only by
                // CheckoutResponseHandler.onSuccess, which receives an rpcEventCheckout.
                rpcEventCheckout event = (rpcEventCheckout) mReveivedEvent;
                CoreState.getBus().post(new CompleteTransactionEvent(event.getCheckoutTransactionId(), event.getTransactionStatus(), event.getResultString()));
            }

            mReveivedEvent = null;
        }

        showTipLabelIfAdded(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume's tip label and window changes.
        showTipLabelIfAdded(false);
        setLandscapeOrientation(false);
        if (mProcessingIndicator != null) {
            mProcessingIndicator.dismiss();
        }
    }

    private void showTipLabelIfAdded(boolean isShown) {
        // Only CheckoutAPIDrivenPageActivity has a tip label to toggle.
        if (getActivity() instanceof CheckoutAPIDrivenPageActivity) {
            ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipLabel(isShown);
        }
    }

    /**
     * true clears force-not-fullscreen, adds fullscreen and locks sensor landscape; false does the
     * reverse with the flags and restores user orientation on tablets (R.bool.isTablet), otherwise
     * sensor portrait.
     */
    private void setLandscapeOrientation(boolean togglefullScreen) {
        Activity hostActivity = getActivity();
        Window w = hostActivity.getWindow();
        w.clearFlags(togglefullScreen ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN : WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(togglefullScreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        hostActivity.setRequestedOrientation(
                togglefullScreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : getResources().getBoolean(R.bool.isTablet)
                        ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        );
    }

    /**
     * Handles SendCheckoutRequestEvent results for static, non-backend-driven screens.
     */
    private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
        /**
         * Failures are retried while the count is below 2, so there are at most three sends:
         * counts 0 and 1 resend, and count 2 completes the transaction as SERVER_CONNECTION_LOST.
         */
        private static final int MAX_RETRY_COUNT = 2;
        private int mRetryCount;

        public CheckoutResponseHandler(Dialog progress) {
            super(progress);
        }

        @Override
        public void showErrorMessage(rpcEvent event) {
            // No message to show in such case.
        }

        @Override
        public void onError(rpcEvent result) {
            if (mRetryCount < MAX_RETRY_COUNT) {
                mRetryCount++;
                sendCheckoutRequest(this);
            } else {
                CoreState.getBus().post(new CompleteTransactionEvent(result.getTransactionId(), TransactionStatus.SERVER_CONNECTION_LOST, result.getResultString()));
                mReveivedEvent = result;
            }
        }

        @Override
        public void onSuccess(rpcEventCheckout result) {
            int checkoutTransactionId = result.getCheckoutTransactionIdAsInt();
            TransactionStatus status = result.getTransactionStatus();

            // The confirmation is sent with empty callbacks, so its outcome does not affect what
            // follows.
            CoreState.getBus().post(
                    new ConfirmCheckoutRequestEvent(checkoutTransactionId, status, new RpcEventProgressHelper.ResponseProgressHandler() {
                        @Override
                        public void onError(rpcEvent result) {
                        }

                        @Override
                        public void onSuccess(rpcEvent result) {
                        }
                    })
            );

            // Transaction ids and info are stored before the completion event goes out.
            TransactionHelper.storeTransactionIdsForOrder(result);
            TransactionHelper.storeTransactionInfo(result);

            CoreState.getBus().post(new CompleteTransactionEvent(result.getCheckoutTransactionId(), status, result.getResultString()));
            mReveivedEvent = result;
        }
    }

    private class TxGwSignatureResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {
        private final TransactionStatus mTxStatus;

        public TxGwSignatureResponseHandler(TransactionStatus txStatus) {
            // The processing dialog is created when the handler is constructed, so getActivity
            // must be non-null at that time.
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
            mTxStatus = txStatus;
        }

        private void sendCompletionEvent(TransactionStatus status, String resultString) {
            // Uses the order's transaction id rather than one taken from the response.
            CoreState.getBus().post(new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(), status, resultString));
        }

        @Override
        public void onError(rpcEvent result) {
            // Every error reports FAILED, including for the cancel handler built with
            // CANCELLED_IN_APP.
            sendCompletionEvent(TransactionStatus.FAILED, null);
        }

        @Override
        public void onSuccess(rpcEventEmvServerResponse result) {
            TransactionHelper.storeTransactionInfo(result);
            // Reports the status chosen at construction: SUCCESSFUL for a signature,
            // CANCELLED_IN_APP for a cancel.
            sendCompletionEvent(mTxStatus, result.getResultString());
        }
    }

    private void setCoBrandingImage() {
        List<BrandingLogo> brandingLogos = mUserModel.getBrandingLogos();
        String imageFolder = getString(R.string.setting_image_folder);
        if (!brandingLogos.isEmpty()) {
            for (BrandingLogo brandingLogo : brandingLogos) {
                // Only logos that have an image for the "signature_android" usage in this
                // resolution folder are considered.
                String imageName = brandingLogo.getImageUrlForUsageAndResolution("signature_android", imageFolder);
                if (imageName != null){
                    mImageLoader.loadImage(imageName, new ImageLoadingListener () {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            BitmapDrawable bitmapDrawable  = new BitmapDrawable(getResources(), loadedImage);
                            // The loaded bitmap becomes the flipper's background; the other loader
                            // callbacks are left empty.
                            mViewFlipper.setBackground(bitmapDrawable);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                    // Only the first logo with a usable image is requested.
                    break;
                }

            }
        }
    }

    private void addStaticScreenData() {
        String legalText;
        mScreenData.setToBusiness(mUserModel.getBusinessName());
        // The amount comes from the order's gross total.
        mScreenData.setAmount(OrderModel.Instance().getGross());

        switch (mScreenData.getType()) {
            case SIGNATURE_CREDIT:
                mScreenData.setLegalText(getString(R.string.sumup_credit_card_agreement));
                break;
            // No break: ELV sets the short text and then falls through, so it also receives the
            // full ELV legal text.
            case SIGNATURE_ELV:
                mScreenData.setShortLegalText(getString(R.string.elv_legal_text_short));
            case SIGNATURE_ELV_LONG:
                UserDetails.Business business = mUserModel.getBusiness();
                // The two address lines are joined with a single space before formatting.
                legalText = getString(R.string.elv_legal_text, business.getBusinessName(),
                        business.getAddressLine1() + " " + business.getAddressLine2(),
                        business.getPostCode(),
                        business.getCity());
                mScreenData.setLegalText(legalText);
                break;
        }
    }
}
