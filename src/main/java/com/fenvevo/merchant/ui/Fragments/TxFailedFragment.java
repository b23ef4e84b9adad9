/*
 * Shows the checkout screen that follows a failed, cancelled or unresolved payment, built either
 * from local string resources chosen by transaction status or from a server-supplied Screen.
 * Static factories pick a ScreenType and resource IDs and pass them through
 * TxFailedFragmentBuilder as arguments, which onCreate copies into the Icepick-saved fields.
 * onCreateView wires the dismiss button and adjusts the views per ScreenType, and for STATIC_POLL
 * it starts polling the transaction status over the event bus every two seconds. Polling ends when
 * the server returns screens, reports UNKNOWN, stays PENDING for over thirty seconds (which sends
 * a cancel), or the activity goes away.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.util.OSUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import icepick.Icepick;
import icepick.State;

import javax.inject.Inject;

public class TxFailedFragment extends CheckoutFragment
{

    /**
     * Decides which views setupTypeRelatedComponents hides or shows; it comes from the required
     * "type" argument.
     */
    @State
    ScreenType mType;

    @State
    String mErrorMessage;

    /**
     * Compared against 1000, 1002 and 1006 in the dismiss handler; it stays 0 when not passed,
     * which takes the default branch.
     */
    @State
    int mErrorCode;

    /**
     * Title resource passed to setTitle when the screen is built from local resources; every
     * static factory sets it.
     */
    @State
    int mScreenTitleRes;

    /**
     * Message resource IDs stay 0 when a factory did not set them, and setTextViewValue treats 0
     * as absent.
     */
    @State
    int mFirstErrorMessageRes;

    @State
    int mSecondErrorMessageRes;

    /**
     * Server-supplied screen; when non-null, onActivityCreated fills the UI from it instead of
     * from the resource fields.
     */
    @State
    Screen mScreenData;

    /**
     * Filled by the member injector when the constructor calls inject, so both are set before any
     * lifecycle callback or response handler uses them.
     */
    @Inject ImageLoader mImageLoader;
    @Inject UserModel mUserModel;

    private ImageView mImageView;
    private TextView  mFirstMessage;
    private TextView  mSecondMessage;
    private Button    mDismissButton;
    /**
     * Progress view shown while waiting on the server in STATIC_POLL and
     * STATIC_WAIT_FOR_SERVER_CANCEL, and hidden again by showTransactionNotProcessedMessage.
     */
    private View mWaitForServerView;

    /**
     * Non-null while an IO-error crouton is on screen, so repeated poll failures do not stack
     * croutons; cleared on the next successful response.
     */
    private Crouton mCrouton;
    /**
     * Time of the first PENDING status response; boxed so that null means no PENDING response has
     * been seen yet.
     */
    private Long mPendingSinceMs;

    /**
     * Schedules the delayed status requests made by retry.
     */
    private Handler mUiHandler = new Handler();

    enum ScreenType
    {
        STATIC_GENERIC_CANCEL,
        STATIC_POLL,
        STATIC_READER_NOT_DETECTED,
        STATIC_READER_ERROR,
        STATIC_OTHER,
        STATIC_WAIT_FOR_SERVER_CANCEL,
        DYNAMIC
    }

    public TxFailedFragment()
    {
        super();
        CoreState.Instance().inject(this);
    }

    @Override
    protected boolean shouldShowTotalBar()
    {
        return false;
    }

    /**
     * Returns null for every static screen, because only newInstance(Screen) sets the screen data.
     */
    @Override
    public String getTitle()
    {
        String screenTitle = null;

        if (mScreenData != null)
        {
            screenTitle = mScreenData.getTitle();
        }

        return screenTitle;
    }

    /**
     * Uses error code 0, which the dismiss handler treats as the default case.
     */
    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus status)
    {
        return newInstance(errorMessage, status, 0);
    }

    /**
     * Cancel statuses get the cancel presets only when errorMessage is null or empty:
     * CANCELLED_IN_APP_LOCAL with no message gives STATIC_GENERIC_CANCEL, but with a message it
     * falls to the final branch, a STATIC_OTHER screen titled L10N_Payment_Failure that shows that
     * message. Connection loss and unexpected responses both become STATIC_POLL screens that ask
     * the server for the real status.
     */
    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus status, int errorCode)
    {
        if (TransactionStatus.CANCELLED_IN_APP_LOCAL == status && TextUtils.isEmpty(errorMessage))
        {
            return newInstanceForGenericCancel();
        }
        else if ((TransactionStatus.CUSTOMER_ENTRY_CANCELLED == status ||
                 TransactionStatus.CANCELLED_IN_APP == status)
                 && TextUtils.isEmpty(errorMessage))
        {
            return newInstanceForWaitForServerCancel();
        }
        else if (TransactionStatus.SERVER_CONNECTION_LOST == status)
        {
            return newInstanceForConnectionLost();
        }
        else if (TransactionStatus.READER_ERROR == status)
        {
            return newInstanceForReaderError();
        }
        else if (TransactionStatus.READER_NOT_DETECTED == status)
        {
            return newInstanceForReaderNotDetected();
        }
        else if (TransactionStatus.UNEXPECTED_RESPONSE == status)
        {
            return newInstanceForUnexpectedResponse();
        }
        else
        {
            // Only this branch carries errorMessage and errorCode; no message resources are set,
            // so an empty message hides both text lines.
            return new TxFailedFragmentBuilder(ScreenType.STATIC_OTHER)
                    .errorMessage(errorMessage)
                    .errorCode(errorCode)
                    .screenTitleRes(R.string.L10N_Payment_Failure).build();
        }
    }

    public static TxFailedFragment newInstance(Screen screen)
    {
        return new TxFailedFragmentBuilder(ScreenType.DYNAMIC)
                .screenData(screen).build();
    }

    /**
     * Both polling presets share the checking-status second line; the poll itself is started in
     * setupTypeRelatedComponents.
     */
    public static TxFailedFragment newInstanceForUnexpectedResponse()
    {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_error)
                .firstErrorMessageRes(R.string.transaction_unexpected_response)
                .secondErrorMessageRes(R.string.transaction_message_checking_status).build();
    }

    public static TxFailedFragment newInstanceForConnectionLost()
    {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_connection_lost)
                .firstErrorMessageRes(R.string.transaction_connection_lost)
                .secondErrorMessageRes(R.string.transaction_message_checking_status).build();
    }

    private static TxFailedFragment newInstanceForReaderNotDetected()
    {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_NOT_DETECTED)
                .screenTitleRes(R.string.sumup_error).build();
    }

    private static TxFailedFragment newInstanceForReaderError()
    {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_ERROR)
                .screenTitleRes(R.string.transaction_cancelled_generic)
                .firstErrorMessageRes(R.string.transaction_cancelled_reader_error)
                .secondErrorMessageRes(R.string.transaction_cancelled_reader_error_detail).build();
    }

    private static TxFailedFragment newInstanceForGenericCancel()
    {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_GENERIC_CANCEL)
                .screenTitleRes(R.string.transaction_cancelled_generic)
                .firstErrorMessageRes(R.string.transaction_cancelled_generic)
                .secondErrorMessageRes(R.string.transaction_cancelled_card_not_charged).build();
    }

    /**
     * Sets only a title; setupTypeRelatedComponents hides the image, the middle container and the
     * dismiss button for this type and shows the progress view.
     */
    private static TxFailedFragment newInstanceForWaitForServerCancel()
    {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL)
                .screenTitleRes(R.string.transaction_cancelled_generic).build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Arguments are applied after Icepick restores state, so the argument value wins for every
        // key present in the Bundle.
        TxFailedFragmentBuilder.injectArguments(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tx_failed, container, false);

        mImageView = (ImageView) view.findViewById(R.id.fail_image);
        mFirstMessage = (TextView) view.findViewById(R.id.first_message);
        mSecondMessage = (TextView) view.findViewById(R.id.second_message);
        mWaitForServerView = view.findViewById(R.id.progress_wait_for_server);

        mDismissButton = (Button)view.findViewById(R.id.btn_dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The affiliate error reply is sent before finishing, with its code picked from
                // mErrorCode: 1006 and 1002 have their own codes, and every other value, including
                // 0, gets 2.
                if (mUserModel.APIInformation().isApiInformationPopulated())
                {
                    switch(mErrorCode)
                    {
                        case 1006:
                            sendAffiliateResponseError(9, "Duplicate foreign transaction ID.");
                            break;
                        case 1002:
                            sendAffiliateResponseError(10, "Invalid affiliate key.");
                            break;
                        default:
                            sendAffiliateResponseError(2, "Transaction failed.");
                            break;
                    }
                }

                // 1000: the access token has expired
                if (1000 == mErrorCode)
                {
                    // After starting login, the handler still goes on to resetTransactionAndFinish
                    // below.
                    LoginActivity.startForExpiredAccessToken(true);
                    cleanOrderTransactionDataAndFinish();
                }

                resetTransactionAndFinish();
            }
        });

        // Runs after the views are bound because it hides and shows them, and for STATIC_POLL it
        // sends the first status request.
        setupTypeRelatedComponents(view);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Picks the data source by mScreenData rather than by mType.
        if(mScreenData == null)
        {
            populateUiFromLocalResources();
        }
        else
        {
            populateUiFromScreenData();
        }
    }

    @Override
    public boolean handleOnBackPressed()
    {
        // Back sends the generic code 2 regardless of mErrorCode, and only for affiliate
        // transactions.
        if (mUserModel.isAffiliateTransaction())
        {
            sendAffiliateResponseError(2, "Transaction failed.");
        }

        resetTransactionAndFinish();
        // Returning true consumes the back press after the activity has been told to finish.
        return true;
    }

    /**
     * Clears the shared OrderModel transaction details before closing the activity.
     */
    private void resetTransactionAndFinish()
    {
        OrderModel.Instance().resetTransactionDetails();
        getActivity().finish();
    }

    private void populateUiFromLocalResources()
    {
        getActivity().setTitle(mScreenTitleRes);

        // The first line prefers the string message over its resource; the second line has no
        // string source.
        setTextViewValue(mFirstMessage, mErrorMessage, mFirstErrorMessageRes);
        setTextViewValue(mSecondMessage, null, mSecondErrorMessageRes);
    }

    /**
     * Message text wins over messageRes. Example: a null message with messageRes 0 hides the view;
     * the message "Declined" with any messageRes shows "Declined"; an empty message with a nonzero
     * resource shows the resource.
     */
    private void setTextViewValue(TextView textView, String message, int messageRes)
    {
        if(TextUtils.isEmpty(message) && messageRes == 0)
        {
            textView.setVisibility(View.GONE);
        }

        else
        {
            textView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(message))
            {
                textView.setText(messageRes);
            }
            else
            {
                textView.setText(message);
            }
        }

    }

    private void setupTypeRelatedComponents(View view)
    {
        // Polling screens swap the image and the dismiss button for the progress view and send the
        // first status request at once; later requests come from the response handler.
        if(mType == ScreenType.STATIC_POLL)
        {
            mImageView.setVisibility(View.GONE);
            mDismissButton.setVisibility(View.GONE);

            mWaitForServerView.setVisibility(View.VISIBLE);

            sendGetTransactionStatusRequestEvent();
        }

        if(mType == ScreenType.STATIC_READER_NOT_DETECTED)
        {
            mImageView.setImageResource(R.drawable.chipsig_not_detected);

            View errorViewContainer = view.findViewById(R.id.reader_detection_error);
            errorViewContainer.setVisibility(View.VISIBLE);

            TextView callSupportView = (TextView) view.findViewById(R.id.call_support_message);

            if(callSupportView != null)
            {
                // The autolink mask must be set before setText, since TextView runs Linkify when
                // text is set; without telephony the number stays plain text.
                if(canHandlePhoneCalls())
                {
                    callSupportView.setAutoLinkMask(Linkify.ALL);
                }

                // The user-visible support number is formatted into the detail string.
                CharSequence text = getResources().getString(
                        R.string.transaction_cancelled_reader_detection_failed_detail,
                        mUserModel.getUserVisibleSupportPhoneNumber());

                callSupportView.setText(text);

                // On devices with telephony, tel: links are rerouted to onPhoneNumberClicked, and
                // a tap anywhere on the view does the same.
                if (canHandlePhoneCalls())
                {
                    swapSpans(callSupportView);

                    callSupportView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onPhoneNumberClicked();
                        }
                    });
                }
            }
        }

        if (mType == ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL)
        {
            mImageView.setVisibility(View.GONE);
            mDismissButton.setVisibility(View.GONE);
            view.findViewById(R.id.middle_container).setVisibility(View.GONE);
            mWaitForServerView.setVisibility(View.VISIBLE);
        }
    }

    protected void onPhoneNumberClicked()
    {
        // Delegates the dial action to OSUtils; it is protected, so subclasses can override it.
        OSUtils.startIntentDialSupportAction(getActivity());
    }

    /**
     * Replaces each tel: URLSpan that Linkify added with a ClickableSpan over the same range, so
     * tapping the number calls onPhoneNumberClicked instead of opening the span's URL; other links
     * found by Linkify.ALL are left as they are.
     */
    private void swapSpans(TextView textView)
    {
        Spannable buffer = (Spannable) textView.getText();
        URLSpan[] urls = textView.getUrls();

        for (URLSpan span : urls)
        {
            if (span.getURL().toString().startsWith("tel:"))
            {
                ClickableSpan clickSpan = new ClickableSpan()
                {
                    public void onClick(View widget)
                    {
                        TxFailedFragment.this.onPhoneNumberClicked();
                    }
                };
                // Start and end are read before removeSpan, because a removed span no longer has a
                // position in the buffer.
                buffer.setSpan
                        (clickSpan, buffer.getSpanStart(span), buffer.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                buffer.removeSpan(span);
            }
        }
    }

    private void populateUiFromScreenData()
    {
        getActivity().setTitle(mScreenData.getTitle());
        setUpImageView(mScreenData, mImageLoader, mImageView, "failed");

        // Each supplementary text is applied only when present: otherwise the first line keeps its
        // layout default, and the second line is made visible only when it has text.
        String firstMessage = (String) mScreenData.getSuppInfo("message_text_1", String.class);
        if(firstMessage != null)
        {
            mFirstMessage.setText(firstMessage);
        }

        String secondMessage = (String) mScreenData.getSuppInfo("message_text_2", String.class);
        if(secondMessage != null)
        {
            mSecondMessage.setText(secondMessage);
            mSecondMessage.setVisibility(View.VISIBLE);
        }

        // Without a dismiss_button entry, the button keeps its layout text.
        ButtonData button = mScreenData.getButton("dismiss_button");
        if(button != null)
        {
            mDismissButton.setText(button.getName());
        }
    }

    /**
     * The same telephony check guards both the autolink mask and the click handlers.
     */
    private boolean canHandlePhoneCalls()
    {
        PackageManager packageManager = getActivity().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * End state for a poll or cancel that could not resolve the transaction: it undoes the polling
     * layout by showing the image and the dismiss button again and hiding the progress view.
     */
    protected void showTransactionNotProcessedMessage()
    {
        getActivity().setTitle(R.string.transaction_cancelled_generic);
        mImageView.setImageResource(R.drawable.ic_failed);
        mFirstMessage.setText(R.string.sumup_transaction_not_processed_desc);
        mSecondMessage.setText(R.string.sumup_transaction_not_processed_details);
        mDismissButton.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.VISIBLE);
        mWaitForServerView.setVisibility(View.GONE);
    }


    /**
     * Drives the status poll: each response either ends polling or schedules another request
     * through retry.
     */
    private class GetTransactionStatusResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler
    {
        private static final int POLL_FREQUENCY_MS = 2000;
        /**
         * Measured from the first PENDING response, not from when polling began.
         */
        private static final int MAX_WAIT_IN_PENDING = 30000;

        @Override
        public void onSuccess(rpcEvent event)
        {
            rpcEventGetTransactionStatus rEvent = (rpcEventGetTransactionStatus) event;
            // Any IO-error crouton left from earlier failed polls is removed once a response
            // succeeds.
            Crouton.cancelAllCroutons();
            mCrouton = null;

            if(getActivity() == null)
            {
                // lost reference to parent activity
                return;
            }

            // Screens from the server end polling: the result is stored and handed on as a
            // CompleteTransactionEvent.
            if (rEvent.hasScreens())
            {
                TransactionHelper.storeTransactionInfo(rEvent);
                CoreState.getBus().post(new CompleteTransactionEvent(rEvent.getTransactionId(), rEvent.getTransactionStatus(), rEvent.getResultString()));
                return;
            }

            if(rEvent.getTransactionStatus() == TransactionStatus.UNKNOWN)
            {
                showTransactionNotProcessedMessage();
                return;
            }

            // Example: a first PENDING at 10,000 ms is recorded; a PENDING at 40,000 ms gives
            // 30,000, not over the limit, so it polls again; one at 42,000 ms gives 32,000 and
            // sends a cancel instead. Statuses other than PENDING and UNKNOWN just keep polling.
            if(rEvent.getTransactionStatus() == TransactionStatus.PENDING)
            {
                if(mPendingSinceMs == null)
                {
                    mPendingSinceMs = System.currentTimeMillis();
                }
                else
                {
                    if(System.currentTimeMillis() - mPendingSinceMs > MAX_WAIT_IN_PENDING)
                    {
                        cancelTransaction();
                        return;
                    }
                }

            }

            retry();
        }

        @Override
        public void onError(rpcEvent rEvent)
        {
            // Failed requests poll again at the same rate; this handler sets no limit on the
            // number of retries.
            retry();
        }

        @Override
        public void showErrorMessage(rpcEvent rEvent)
        {
            // IO errors get a single persistent crouton instead of the base handler's message;
            // other errors go to the base handler.
            if (rEvent.isIOError())
            {
                if (mCrouton == null && getActivity() != null && !getActivity().isFinishing())
                {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    TextView croutonContent = (TextView) inflater.inflate(R.layout.crouton_error, null);
                    croutonContent.setText(R.string.error_io);
                    mCrouton = Crouton.make(getActivity(), croutonContent);
                    Configuration.Builder configurationBuilder = new Configuration.Builder();
                    // A duration of -1 keeps the crouton up until cancelAllCroutons in onSuccess
                    // clears it.
                    configurationBuilder.setDuration(-1);
                    mCrouton.setConfiguration(configurationBuilder.build());
                    mCrouton.show();
                }
            }
            else
            {
                super.showErrorMessage(rEvent);
            }
        }

        public void retry()
        {
            // Polling stops once the activity is gone or finishing, because no further request is
            // scheduled.
            if(getActivity() != null && !getActivity().isFinishing())
            {
                mUiHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendGetTransactionStatusRequestEvent();
                    }
                }, POLL_FREQUENCY_MS);
            }
        }
    }

    /**
     * Handles the reply to the cancel that is sent after the PENDING timeout.
     */
    private class CancelResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler
    {
        @Override
        public void onSuccess(rpcEvent event)
        {
            // The server's result string is passed on as checkout screens for other subscribers to
            // display.
            CoreState.getBus().post(new CheckoutScreensReceivedEvent(event.getResultString()));
        }

        @Override
        public void onError(rpcEvent event)
        {
            // An IO error leaves the cancel outcome unknown, so polling resumes; other errors show
            // the not-processed message if the activity is still alive.
            if (event.isIOError())
            {
                sendGetTransactionStatusRequestEvent();
            }
            else if (getActivity() == null || getActivity().isFinishing())
            {
                //just stop
                return;
            }
            else
            {
                showTransactionNotProcessedMessage();
            }
        }
    }

    public void sendGetTransactionStatusRequestEvent()
    {
        // Each request carries a new GetTransactionStatusResponseHandler, which schedules the next
        // request itself.
        CoreState.getBus().post(new SendGetTransactionStatusRequest(null, new GetTransactionStatusResponseHandler()));
    }

    private void cancelTransaction()
    {
        // Cancels with EmvCancelReason.UNKNOWN; the outcome goes to CancelResponseHandler.
        CoreState.getBus().post(new SendCancelPaymentEvent(EmvCancelReason.UNKNOWN, new CancelResponseHandler()));
    }

}
