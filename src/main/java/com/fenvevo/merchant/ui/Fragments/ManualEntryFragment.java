/*
 * Collects card details for a manual card payment on a form described by a server Screen. onCreate
 * takes the first section's field set and the pay button. onCreateView binds the card number,
 * expiry month, expiry year and CVV fields, gives each server field a validator in mValidators and
 * pairs month and year in an ExpiryValidator. Paying runs the validators and, if they pass, posts
 * a checkout request on the bus; its success handler encrypts the card JSON with the returned
 * public key and posts a manual entry request, whose result is posted as a
 * CompleteTransactionEvent, while any error posts a FAILED completion.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.controllers.PaymentController;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendManualEntryRequestEvent;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Accessory;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.FieldSet;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.CardIconUpdater;
import com.fenvevo.merchant.util.KeyboardUtils;
import com.fenvevo.merchant.util.RSAUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.merchant.validators.CardNumberTextWatcher;
import com.fenvevo.merchant.validators.ExpiryValidator;
import com.fenvevo.merchant.validators.FieldValidator;
import com.fenvevo.merchant.validators.Validator;

import icepick.Icepick;
import icepick.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualEntryFragment extends CheckoutFragment {

  /**
   * Reference of the pay button in the Screen; onCreate and applyValidationSupport both look the
   * button up by it.
   */
  private static final String REF_PAY_BUTTON = "pay_button";

  // ViewState
  @State Screen mScreenData;

  /**
   * Injected in the constructor; onCreateView switches it to the manual entry API.
   */
  @Inject PaymentController mPaymentController;
  private EditText mCardNumberField;
  private EditText mExpireMonthField;
  private EditText mExpireYearField;
  private EditText mCvvField;
  private Button mPayButton;
  private CardIconUpdater mCardIconUpdater;
  /**
   * Accessories of the card number field, read in onCreate before findComponents hands them to
   * CardIconUpdater.
   */
  private List<Accessory> mAccessories;

  // Helper variables
  private FieldSet mFieldSet;
  /**
   * One validator per EditText, filled by populateField during onCreateView; isFormValid, validate
   * and the ExpiryValidator construction all read from it.
   */
  private Map<EditText, Validator> mValidators;
  private ExpiryValidator mExpiryValidator;
  private ButtonData mPayButtonData;

  /**
   * First step of a payment: once checkout succeeds, its response data, which carries the public
   * key, goes to sendManualEntryRequest together with a fresh processing dialog and the
   * second-step handler.
   */
  private class CheckoutResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

    private CheckoutResponseHandler(Dialog dialog) {
      super(dialog);
    }

    @Override public void onSuccess(rpcEventCheckout rpcEvent) {
      sendManualEntryRequest(rpcEvent.getCheckoutResponseData(),
          new ManualEntryResponseHandler(ProgressDialogHelper.getProcessingDialog(getActivity())));
    }

    @Override public void onError(rpcEvent rpcEvent) {
      failTransaction();
    }
  }

  private class ManualEntryResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {

    public ManualEntryResponseHandler(Dialog dialog) {
      super(dialog);
    }

    @Override public void onSuccess(rpcEventCheckout rpcEventCheckout) {
      // The OrderModel id is replaced only by a non-empty id; the completion event still carries
      // the response's id as it is, even when it is empty.
      if (!TextUtils.isEmpty(rpcEventCheckout.getCheckoutTransactionId())) {
        OrderModel.Instance().setTransactionId(rpcEventCheckout.getCheckoutTransactionId());
      }
      TransactionHelper.storeTransactionInfo(rpcEventCheckout);

      CoreState.getBus().post(new CompleteTransactionEvent(rpcEventCheckout.getCheckoutTransactionId(),
          rpcEventCheckout.getTransactionStatus(), rpcEventCheckout.getResultString()));
    }

    @Override public void onError(rpcEvent rpcEvent) {
      failTransaction();
    }
  }

  public ManualEntryFragment() {
    // Injection runs in the constructor, before any lifecycle callback.
    CoreState.Instance().inject(this);
  }

  public static Fragment newInstance(final Screen screenData) {
    return ManualEntryFragmentBuilder.newManualEntryFragment(screenData);
  }

  @Override public String getTitle() {
    // Null until screen data is set, for example before onCreate has injected the arguments.
    if (mScreenData != null) {
      return mScreenData.getTitle();
    }
    return null;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The Icepick restore runs first, so injectArguments then overwrites mScreenData with the copy
    // from the arguments; it throws IllegalStateException when the arguments or the screenData key
    // are missing.
    Icepick.restoreInstanceState(this, savedInstanceState);
    ManualEntryFragmentBuilder.injectArguments(this);

    // Get individual fields for better access
    mFieldSet = mScreenData.getSections().get(0).getFieldset();
    // Null when the Screen has no pay button, which later hides the button and skips its
    // listeners.
    mPayButtonData = mScreenData.getButton(REF_PAY_BUTTON);
    // Requires the field set to contain a NUMBER field, since its accessories are read without a
    // null check.
    mAccessories = mFieldSet.getField(FieldSet.DisplayType.NUMBER).getAccessories();

    // Create validators map
    mValidators = new HashMap<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.sumup_fragment_manual_entry, container, false);
    // The order is required: findComponents sets the EditText references that getFieldMapping
    // uses, addBasicValidation fills mValidators, and only then can populateComponents and
    // applyValidationSupport read the validation state.
    findComponents(view);
    addBasicValidation(view);
    populateComponents();
    applyValidationSupport();
    mPaymentController.setApi(Directive.Api.TXGW_MANUAL_ENTRY);

    KeyboardUtils.showKeyboard(mCardNumberField);

    return view;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Icepick.saveInstanceState(this, outState);
  }

  private void addBasicValidation(View rootView) {
    // Each server field key must be one of the four display types in getFieldMapping; for any
    // other key the lookup yields null and populateField has no layout entry to read.
    Map<String, FieldLayoutEntry> fieldMapping = getFieldMapping(rootView);

    for (final Map.Entry<String, Field> fieldDataEntry : mFieldSet.getFields().entrySet()) {
      populateField(fieldDataEntry.getValue(), fieldMapping.get(fieldDataEntry.getKey()));
    }

    // Add expiry date validation
    String expiredStr = getString(R.string.sumup_l10n_err_card_payment_expired);
    // Uses the validators stored for the month and year fields, so both fields must have come from
    // the server field set; a localized error string is handed over as well.
    mExpiryValidator =
        new ExpiryValidator(mValidators.get(mExpireMonthField), mExpireMonthField,
            mValidators.get(mExpireYearField), mExpireYearField, expiredStr);
  }

  /**
   * If the pay button asks for validation to be applied, its enabled state follows the
   * validity of the form; otherwise the button is left unchanged.
   */
  private void applyValidationSupport() {
    // Looked up again from the Screen rather than taken from mPayButtonData; runs after view
    // creation, after each CVV edit and whenever a field loses focus.
    ButtonData payButton = mScreenData.getButton(REF_PAY_BUTTON);
    if (payButton != null && payButton.isApplyValidation()) {
      mPayButton.setEnabled(isFormValid());
    }
  }

  private boolean isFormValid() {
    // Stops at the first invalid validator; an empty map counts as valid.
    for (Validator validator : mValidators.values()) {
      if (!validator.isValid()) {
        return false;
      }
    }

    return true;
  }

  private void findComponents(View rootView) {
    mCardNumberField = (EditText) rootView.findViewById(R.id.card_number_field);
    mExpireMonthField = (EditText) rootView.findViewById(R.id.expire_month_field);
    mExpireYearField = (EditText) rootView.findViewById(R.id.expire_year_field);
    mCvvField = (EditText) rootView.findViewById(R.id.card_cvv_field);
    mPayButton = (Button) rootView.findViewById(R.id.pay_button);

    ImageView cardImage = (ImageView) rootView.findViewById(R.id.card_icon);
    mCardIconUpdater = new CardIconUpdater(getActivity(), cardImage, mAccessories);
  }

  private void populateComponents() {

    // With no pay button the view is hidden and none of the listeners below are attached, so CVV
    // edits do not refresh the button and no card number watcher is added.
    if (mPayButtonData == null) {
      mPayButton.setVisibility(View.GONE);
    } else {
      mPayButton.setText(mPayButtonData.getName());
      mPayButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          validateAndCheckout();
        }
      });

      mCvvField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
        @Override public void afterTextChanged(Editable s) {
          applyValidationSupport();
        }
      });
      mCvvField.setImeActionLabel(mPayButtonData.getName(), EditorInfo.IME_ACTION_GO);
      mCvvField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
          // Fires on the GO action or on the release of a hardware Enter key; the key-down event
          // returns false, so one press of Enter checks out once rather than twice.
          if (actionId == EditorInfo.IME_ACTION_GO
              || (keyEvent != null
              && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
              && keyEvent.getAction() == KeyEvent.ACTION_UP)) {
            validateAndCheckout();
            return true;
          }
          return false;
        }
      });

      // The watcher also drives CardIconUpdater from the card number text.
      mCardNumberField.addTextChangedListener(new CardNumberTextWatcher(mCardNumberField,
          mCardIconUpdater));
    }
  }

  /**
   * Populate form field with data received from server.
   */
  private void populateField(Field fieldModel, FieldLayoutEntry layoutEntry) {
    final Validator validator;
    final EditText field = layoutEntry.getField();
    // The expiry year entry has a null title, so the title text is skipped for it.
    final TextView title = layoutEntry.getTitle();

    // set description field above text box
    if (layoutEntry.getTitle() != null) {
      title.setText(fieldModel.getTitle());
    }

    // populate field placeholder
    if (!TextUtils.isEmpty(fieldModel.getPlaceholderText())) {
      field.setHint(fieldModel.getPlaceholderText());
    }

    // Add masked attribute
    if (fieldModel.isMasked()) {
      field.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    // Create and apply field validator
    validator = new FieldValidator(field, fieldModel.getValidation());
    // Keyed by EditText, so two server fields mapped to the same widget would leave only the last
    // validator.
    mValidators.put(field, validator);

    // Validate field once focus is lost
    field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean hasFocus) {
        // Shows the field's validation result when the field loses focus, then refreshes the pay
        // button state.
        if (!hasFocus) {
          mValidators.get(field).validate();
          applyValidationSupport();
        }
      }
    });
  }

  private Directive getManualEntryDirective() {
    // Returns the pay button's directive, or null when there is no button or the button has no
    // directive.
    return mPayButtonData != null && mPayButtonData.getDirective() != null ? mPayButtonData.getDirective() : null;
  }

  private JSONObject createCardDetails(String pan, String expirationYear, String expirationMonth,
      String ccv) {
    JSONObject cardDetails = new JSONObject();
    try {
      cardDetails.put("pan", StringUtils.removeWhiteSpaces(pan));
      // TimeUtils combines month and year into one expiry value; note that this method's
      // parameters arrive year first.
      cardDetails.put("expiry_date", TimeUtils.getExpirationDate(expirationMonth, expirationYear));
      cardDetails.put("csc", ccv);
    } catch (JSONException e) {
      // On a JSONException the failure is logged and a FAILED completion is posted, but the object
      // built so far is still returned and the caller carries on.
      Log.e("Exception during pan card_detail creation", e);
      failTransaction();
    }

    return cardDetails;
  }

  /**
   * Called from CheckoutResponseHandler.onSuccess; it reads the fields' text at that moment, not
   * the text present when validation ran.
   */
  void sendManualEntryRequest(CheckoutResponseData checkoutResponseData,
      RpcEventProgressHelper.RpcEventHandler responseHandler) {
    final JSONObject cardDetails =
        createCardDetails(mCardNumberField.getText().toString(), mExpireYearField.getText()
                .toString(), mExpireMonthField.getText().toString(),
            mCvvField.getText().toString());
    // The card JSON is encrypted with the public key from the checkout response and
    // Base64-encoded; only the encoded string goes into the request event.
    final String encodedCardDetails = RSAUtils.encryptAndBase64(
        RSAUtils.getKey(checkoutResponseData.getPublicKey()), cardDetails.toString());
    // Null when the pay button carries no directive.
    final Directive directive = getManualEntryDirective();

    CoreState.getBus().post(
        new SendManualEntryRequestEvent(encodedCardDetails, checkoutResponseData, directive,
            responseHandler));
  }

  private boolean validate() {
    boolean successValidation = true;
    // Every validator runs without stopping at the first failure, so each field shows its own
    // state; for example, with both the card number and the CVV invalid, both are validated and
    // false is returned.
    for (final EditText field : mValidators.keySet()) {
      boolean singleValidation = mValidators.get(field).validate();
      if (!singleValidation) {
        successValidation = false;
      }
    }
    return successValidation;
  }

  private void validateAndCheckout() {
    // The && short-circuits: if the expiry check fails, the field validators are not run and
    // nothing is posted.
    if (mExpiryValidator.validate() && validate()) {
      final CheckoutResponseHandler responseHandler =
          new CheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(getActivity()));
      // The checkout event carries the SEND_TXGW_CHECKOUT directive and the first-step handler,
      // whose success starts the encrypted manual entry request.
      CoreState.getBus()
          .post(new SendCheckoutRequestEvent(Directive.SEND_TXGW_CHECKOUT, responseHandler, null));
      // The keyboard is hidden only after a request has been posted.
      KeyboardUtils.hideKeyboard(getActivity());
    }
  }

  private void failTransaction() {
    // Uses whatever transaction id OrderModel holds at that moment, possibly one set earlier by
    // ManualEntryResponseHandler.
    CoreState.getBus()
        .post(new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(),
            TransactionStatus.FAILED));
  }

  // This class represent entry in layout for each field.
  private class FieldLayoutEntry {
    private final TextView mTitle;
    private final EditText mField;

    private EditText getField() {
      return mField;
    }

    private TextView getTitle() {
      return mTitle;
    }

    private FieldLayoutEntry(TextView title, EditText field) {
      mTitle = title;
      mField = field;
    }
  }

  private Map<String, FieldLayoutEntry> getFieldMapping(View rootView) {
    // Keys are the DisplayType names as strings, which addBasicValidation looks up with the server
    // field set's keys.
    Map<String, FieldLayoutEntry> map = new HashMap<>();

    map.put(FieldSet.DisplayType.NUMBER.toString(), new FieldLayoutEntry(
        (TextView) rootView.findViewById(R.id.card_number_title), mCardNumberField));

    map.put(FieldSet.DisplayType.EXPIRATION_MONTH.toString(), new FieldLayoutEntry(
        (TextView) rootView.findViewById(R.id.card_expire_title), mExpireMonthField));

    map.put(FieldSet.DisplayType.EXPIRATION_YEAR.toString(), new FieldLayoutEntry(null,
        mExpireYearField));

    map.put(FieldSet.DisplayType.CVV.toString(), new FieldLayoutEntry(
        (TextView) rootView.findViewById(R.id.card_cvv_title), mCvvField));

    return map;
  }
}
