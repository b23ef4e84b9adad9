/*
 * Drives an SMS payment checkout. The merchant types or picks a customer phone number, the
 * fragment posts a checkout request on the CoreState bus, and the merchant can then poll the
 * transaction status or cancel. Server screen data supplies the phone field, its phone spec and
 * three buttons; onCreate reads them before onCreateView builds the views. One action button
 * changes meaning with mCurrentSmsState, which only updateUI sets. The inner response handlers
 * move the state forward on success or back to WAITING_FOR_CUSTOMER on error, and post
 * CompleteTransactionEvent once a status is no longer pending.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCancelCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendCancelCheckoutRequest;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.KeyboardUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.validators.PhoneNumberValidator;
import com.fenvevo.merchant.validators.ValidPhoneWatcher;

import icepick.Icepick;
import icepick.State;

import javax.inject.Inject;

/**
 * Allows users to enter an SMS phone number.
 */
public class SmsEntryFragment extends CheckoutFragment {

    /**
     * Matched in onActivityResult so that only the contact picker's result fills the phone field.
     */
    private static final int REQUEST_CODE_PICK_PHONE_NUMBER = 2;
    /**
     * Key of the supplementary screen text shown once the SMS has been sent, in
     * WAITING_FOR_CUSTOMER.
     */
    private static final String SUPP_TEXT_SENT = "text_sent";
    private ButtonData mCancelButtonData;
    private ButtonData mCheckStatusButtonData;

    // Data
    @Inject UserModel mUserModel;
    /**
     * Restored by Icepick and then overwritten from the fragment arguments in onCreate; all the
     * phone field, spec and button data below is derived from it.
     */
    @State Screen mScreenData;
    @Inject EventTracker mTracker;
    /**
     * Decides what an action button click does; it stays null until onCreateView calls
     * updateUI(ENTER_PHONE).
     */
    private SmsState mCurrentSmsState;
    private EditText mPhoneNumberField;
    private Button mSmsActionButton;
    private ImageView mSmsStateImage;
    private TextView mSmsInfo;
    /**
     * This field and the spec and button data below are filled in onCreate and used by every later
     * step, so they must not be read before onCreate runs.
     */
    private Field mPhoneNumberFieldData;
    private PhoneSpec mPhoneSpecData;
    private ButtonData mSendSmsButtonData;

    /**
     * Injecting in the constructor sets mUserModel and mTracker before any lifecycle callback or
     * click handler can use them.
     */
    public SmsEntryFragment() {
        CoreState.Instance().inject(this);
    }

    /**
     * Builds the checkout payload: the typed number normalised against the phone spec and business
     * country code under CUSTOMER_MOBILE_PHONE, then every parameter the directive carries.
     */
    private Params gatherInput(Directive directive) {
        Params checkoutParamsPayload = new Params();
        checkoutParamsPayload.put(Params.Key.CUSTOMER_MOBILE_PHONE, PhoneNumberValidator
                .normalisePhoneNumber(mPhoneNumberField.getText().toString(), mPhoneSpecData,
                        mUserModel.getBusinessCountryCode()));

        checkoutParamsPayload.put(directive.getParams());
        return checkoutParamsPayload;
    }

    private void handleAsError() {
        // Errors fall back to the waiting state
        updateUI(SmsState.WAITING_FOR_CUSTOMER);
    }

    /**
     * Switching to CHECKING_STATUS first disables the button, so a second tap cannot send another
     * status request while one is outstanding.
     */
    private void handleCheckStatusClick(final Directive directive) {
        updateUI(SmsState.CHECKING_STATUS);
        sendGetTransactionStatusRequestEvent(directive);
        trackEvent("check_status");
    }

    /**
     * A number that passes validation goes straight to checkout. Otherwise the merchant sees a
     * confirmation dialog with the number and the local country code, and confirming still sends
     * the checkout, so a number that fails validation can be used deliberately.
     */
    private void handleSendSmsClick(final Directive directive) {
        final String phoneNumber = mPhoneNumberField.getText().toString();

        if (PhoneNumberValidator
                .isPhoneValid(phoneNumber, mPhoneSpecData, mUserModel.getBusinessCountryCode())) {
            makeCheckoutRequest(directive);
        } else {
            // Requires the phone spec to carry a local country; it is read only on the
            // invalid-number path.
            final String countryCode = mPhoneSpecData.getLocalCountry().getCountryCode();
            Utils.showPhoneNumberConfimationDialog(getActivity(), phoneNumber, countryCode,
                    mUserModel.getLocalisedBusinessCountryName(), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            makeCheckoutRequest(directive);
                        }
                    });
        }
    }

    /**
     * SENDING_SMS is set before posting so the action button is disabled and the SMS cannot be
     * sent twice. OrderModel receives the raw typed text, while the request carries the normalised
     * number.
     */
    private void makeCheckoutRequest(Directive directive) {
        updateUI(SmsState.SENDING_SMS);
        final Params checkoutParamsPayload = gatherInput(directive);
        SendCheckoutRequestEvent request =
                new SendCheckoutRequestEvent(directive, new CheckoutResponseHandler(),
                        checkoutParamsPayload);
        // The CheckoutResponseHandler inside the event receives the server result and moves the
        // fragment to WAITING_FOR_CUSTOMER.
        CoreState.getBus().post(request);
        OrderModel.Instance().setCustomerPhone(mPhoneNumberField.getText().toString());
        trackEvent("send_sms");
    }

    /**
     * Goes through the builder so the screen is stored in the fragment arguments, which onCreate
     * reads back.
     */
    public static Fragment newInstance(Screen screenData) {
        return SmsEntryFragmentBuilder.newSmsEntryFragment(screenData);
    }

    private void sendCancelCheckoutRequest(Directive directive) {
        CoreState.getBus()
                .post(new SendCancelCheckoutRequest(directive, new CancelCheckoutResponseHandler()));
    }

    private void sendGetTransactionStatusRequestEvent(Directive directive) {
        CoreState.getBus().post(new SendGetTransactionStatusRequest(directive, new GetTransactionStatusResponseHandler()));
    }

    /**
     * Binds the views and their listeners. The receipt phone number is pre-filled only when API
     * information is populated and the number is not empty.
     */
    private void setComponents(View v) {
        mPhoneNumberField = (EditText) v.findViewById(R.id.phone_number_field);

        mSmsActionButton = (Button) v.findViewById(R.id.sms_action_button);

        mSmsInfo = (TextView) v.findViewById(R.id.sms_info);

        mSmsStateImage = (ImageView) v.findViewById(R.id.sms_state_images);

        if (mUserModel.APIInformation().isApiInformationPopulated() && !TextUtils
                .isEmpty(mUserModel.APIInformation().getReceiptPhoneNumber())) {
            mPhoneNumberField.setText(mUserModel.APIInformation().getReceiptPhoneNumber());
        }

        // Clicks in SENDING_SMS and CHECKING_STATUS do nothing; updateUI also disables the button
        // in those states.
        mSmsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                switch (mCurrentSmsState) {
                    case ENTER_PHONE:
                        handleSendSmsClick(mSendSmsButtonData.getDirective());
                        break;

                    case WAITING_FOR_CUSTOMER:
                        handleCheckStatusClick(mCheckStatusButtonData.getDirective());
                        break;

                    case SENDING_SMS:
                        break;

                    case CHECKING_STATUS:
                        break;
                }
            }
        });

        // When no contact picker is available, the pick button is hidden rather than left to
        // launch an intent nothing handles.
        if (!OSUtils.isContactPickerAvailable(getActivity())) {
            v.findViewById(R.id.pick_phone_contact).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.pick_phone_contact).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    mTracker.checkoutEvent("mobile_payment_pick_contact");
                    Intent i = new Intent(Intent.ACTION_PICK);
                    // Restricting the picker to phone entries makes the returned URI point at a
                    // row with a Phone.NUMBER column, which onActivityResult reads.
                    i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(i, REQUEST_CODE_PICK_PHONE_NUMBER);
                }
            });
        }
    }

    /**
     * Must run after setComponents, because it uses mPhoneNumberField and mSmsActionButton, and
     * after onCreate, because it needs the send button and phone spec.
     */
    private void setUpEditTextState() {
        final String buttonName = mSendSmsButtonData.getName();
        mPhoneNumberField.setImeActionLabel(buttonName, EditorInfo.IME_ACTION_GO);
        mPhoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Either the IME action was used on a non-empty number, or the Return key
                // was released.
                final boolean customerMovedFromPhoneNumberEditTextByPressingTab =
                        mPhoneNumberField.getText().toString().length() > 0
                                && actionId == EditorInfo.IME_ACTION_GO;
                // The Return key counts only on release, so one key press does not trigger a send
                // on both key down and key up.
                final boolean customerPressedReturnKey = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP;

                // Both paths hide the keyboard and run the same validation and send logic as the
                // action button in ENTER_PHONE.
                if (mCurrentSmsState == SmsState.ENTER_PHONE
                        && (customerMovedFromPhoneNumberEditTextByPressingTab
                        || customerPressedReturnKey)) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    handleSendSmsClick(mSendSmsButtonData.getDirective());
                    return true;
                }

                return false;
            }
        });

        // The watcher receives the action button along with the same phone spec and business
        // country code used for validation on send.
        mPhoneNumberField.addTextChangedListener(
                new ValidPhoneWatcher(getActivity(), mPhoneNumberField, mSmsActionButton,
                        mPhoneSpecData, mUserModel.getBusinessCountryCode()));
    }

    private void trackEvent(String name) {
        mTracker.checkoutEvent("mobile_payment_" + name);
    }

    @Override public String getTitle() {
        // Null only while mScreenData is unset, that is, before arguments are injected in
        // onCreate.
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    /**
     * Returning false in ENTER_PHONE lets normal back handling proceed. In any later state a
     * checkout exists, so the press is consumed and the merchant must confirm. Confirming sends
     * the cancel request; dismissing the dialog leaves the state unchanged.
     */
    @Override public boolean handleOnBackPressed() {
        KeyboardUtils.hideKeyboard(getActivity());

        if (mCurrentSmsState == SmsState.ENTER_PHONE) {
            return false;
        }

        showConfirmCancelPayment(new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                sendCancelCheckoutRequest(mCancelButtonData.getDirective());
            }
        }, null);

        return true;
    }

    /**
     * Only an OK picker result with a data URI is used. The first row's number is copied into the
     * field, where the text watcher and later validation see it like typed input.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_PHONE_NUMBER && resultCode == Activity.RESULT_OK
                && data.getData() != null) {
            Uri uri = data.getData();
            Cursor cursor =
                    getActivity().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String phoneNumber =
                                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        mPhoneNumberField.setText(phoneNumber, TextView.BufferType.EDITABLE);
                    }
                } finally {
                    // Closing in finally releases the cursor even if reading the number column
                    // throws.
                    cursor.close();
                }
            }
        }
    }

    /**
     * Icepick restores state first, and injectArguments then sets mScreenData from the arguments,
     * so the argument copy is the one used.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        SmsEntryFragmentBuilder.injectArguments(this);

        // Assumes the first field of the first section is the phone field and carries a phone
        // spec; any other screen layout fails here with a cast or index exception.
        mPhoneNumberFieldData =
                (Field) ((Section) mScreenData.getSections().get(0)).getFields().get(0);
        mPhoneSpecData = mPhoneNumberFieldData.getValidation().getPhoneSpec();
        // Buttons are looked up by fixed names, so the server screen must define all three for
        // clicks and back presses to work.
        mSendSmsButtonData = mScreenData.getButton("send_sms_button");
        mCheckStatusButtonData = mScreenData.getButton("check_sms_status_button");
        mCancelButtonData = mScreenData.getButton("cancel_sms_checkout_button");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sms_entry, container, false);
        setComponents(view);
        setUpEditTextState();
        // The initial state is applied last, because updateUI reads the views and the field data
        // bound by the earlier steps.
        updateUI(SmsState.ENTER_PHONE);
        return view;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Stores the state and redraws image, info text and button. In ENTER_PHONE the button is
     * enabled only for a non-empty number: an empty field leaves it disabled. SENDING_SMS and
     * CHECKING_STATUS share one look and keep the button's previous label.
     */
    public void updateUI(SmsState smsState) {
        mCurrentSmsState = smsState;

        switch (mCurrentSmsState) {
            case ENTER_PHONE:
                mSmsStateImage.setImageResource(R.drawable.enter_phone);
                mSmsInfo.setText(mPhoneNumberFieldData.getTitle());
                mSmsActionButton.setEnabled(!TextUtils.isEmpty(mPhoneNumberField.getText()
                        .toString()));
                mSmsActionButton.setText(mSendSmsButtonData.getName());
                break;

            case WAITING_FOR_CUSTOMER:
                mSmsStateImage.setImageResource(R.drawable.enter_card_data);
                mSmsInfo.setText((String) mScreenData.getSuppInfo(SUPP_TEXT_SENT, String.class));
                mSmsActionButton.setEnabled(true);
                mSmsActionButton.setText(mCheckStatusButtonData.getName());
                break;

            case CHECKING_STATUS:
            case SENDING_SMS:
                mSmsStateImage.setImageResource(R.drawable.check_status);
                mSmsInfo.setText(R.string.waiting_customer);
                mSmsActionButton.setEnabled(false);
                break;
        }
    }

    public enum SmsState {
        ENTER_PHONE, WAITING_FOR_CUSTOMER, CHECKING_STATUS, SENDING_SMS
    }

    /**
     * Shows the processing dialog while the cancel request runs. Success stores the transaction
     * ids and info and completes the transaction as CANCELLED_IN_APP; an error returns the screen
     * to WAITING_FOR_CUSTOMER.
     */
    private class CancelCheckoutResponseHandler
            extends RpcEventProgressHelper.ResponseProgressHandler {
        private CancelCheckoutResponseHandler() {
            // The dialog is built from getActivity when the handler is created, so a cancel can
            // only be sent while the fragment is attached.
            super(ProgressDialogHelper.getProcessingDialog(getActivity()));
        }

        @Override public void onError(final rpcEvent response) {
            handleAsError();
        }

        @Override public void onSuccess(rpcEvent response) {
            final rpcEventCancelCheckout cancelCheckout = (rpcEventCancelCheckout) response;
            TransactionHelper.storeTransactionIdsForOrder(cancelCheckout);
            TransactionHelper.storeTransactionInfo(cancelCheckout);
            CoreState.getBus().post(new CompleteTransactionEvent(cancelCheckout.getCheckoutTransactionId(),
                    TransactionStatus.CANCELLED_IN_APP, response.getResultString()));
        }
    }

    /**
     * Only failures change the screen: a failed confirm returns to WAITING_FOR_CUSTOMER.
     */
    private class ConfirmCheckoutResponseHandler
            extends RpcEventProgressHelper.ResponseProgressHandler {
        @Override public void onError(rpcEvent response) {
            handleAsError();
        }

        @Override public void onSuccess(rpcEvent response) {
        }
    }

    private class GetTransactionStatusResponseHandler
            extends RpcEventProgressHelper.ResponseProgressHandler {
        @Override public void onError(final rpcEvent response) {
            handleAsError();
        }

        @Override public void onSuccess(final rpcEvent response) {
            rpcEventGetTransactionStatus err = (rpcEventGetTransactionStatus) response;

            // An error response is treated as CUSTOMER_ENTRY_PENDING. For example, an error result
            // posts no completion and simply returns the screen to waiting, so the merchant can
            // check again.
            TransactionStatus transactionStatus = err.isError() ? TransactionStatus.CUSTOMER_ENTRY_PENDING : err.getTransactionStatus();

            if (!TransactionStatus.isTransactionPending(transactionStatus)) {
                // Transaction info is stored and the transaction completed only for a final
                // status, using the server's result string as identifier.
                TransactionHelper.storeTransactionInfo((rpcEventTransactionInfo) response);
                final String resultIdentifier = response.getResultString();
                CoreState.getBus().post(new CompleteTransactionEvent(err.getCheckoutTransactionId(), transactionStatus, resultIdentifier));
            }

            // The screen always returns to WAITING_FOR_CUSTOMER, including after a completion
            // event has been posted.
            updateUI(SmsState.WAITING_FOR_CUSTOMER);
        }
    }

    private class CheckoutResponseHandler
            extends RpcEventProgressHelper.ResponseProgressHandler {
        @Override public void onError(final rpcEvent response) {
            SmsEntryFragment.this.handleAsError();
        }

        /**
         * Stores the order's transaction ids, posts a confirm request, and completes at once if
         * the checkout status is already final. It then locks and greys the phone field so the
         * number cannot change after the SMS is sent.
         */
        @Override public void onSuccess(final rpcEvent response) {
            final rpcEventCheckout checkout = (rpcEventCheckout) response;
            TransactionHelper.storeTransactionIdsForOrder(checkout);
            final int transactionId = checkout.getCheckoutTransactionIdAsInt();
            final TransactionStatus transactionStatus = checkout.getTransactionStatus();

            CoreState.getBus().post(new ConfirmCheckoutRequestEvent(transactionId, transactionStatus,
                    new ConfirmCheckoutResponseHandler()));

            if (!TransactionStatus.isTransactionPending(checkout.getTransactionStatus())) {
                final String resultIdentifier = checkout.getCheckoutTransactionId();
                // Unlike the other completion events, this one passes the checkout transaction id
                // and no result string.
                CoreState.getBus().post(new CompleteTransactionEvent(resultIdentifier, transactionStatus));
            }

            mPhoneNumberField.setEnabled(false);
            mPhoneNumberField.setTextColor(getResources().getColor(R.color.sumup_light_grey));
            updateUI(SmsState.WAITING_FOR_CUSTOMER);
        }
    }
}
