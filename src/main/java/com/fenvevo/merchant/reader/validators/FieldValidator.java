/*
 * Validates one text field against a server-provided Validation: a required check, a full-pattern
 * regex, and for LUHN types a Luhn checksum on the whitespace-stripped text. A typing-time
 * watcher, installed when a during-typing regex exists, keeps mValidWhenTyping updated and colours
 * the field on each edit; isValid() and validate() both fail while that flag is false.
 */
package com.fenvevo.merchant.reader.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.fenvevo.merchant.reader.serverdriven.model.Validation;
import com.fenvevo.merchant.reader.util.StringUtils;
import com.fenvevo.merchant.reader.util.Utils;

public class FieldValidator extends Validator {

  private final EditText mField;
  private final Validation mValidation;
  /**
   * Starts true, so fields without a during-typing regex never fail on this flag.
   */
  private boolean mValidWhenTyping = true;

  public FieldValidator(EditText field, Validation validation) {
    super(field.getCurrentTextColor());
    mField = field;
    mValidation = validation;
    addValidationWhileTyping();
  }

  private void addValidationWhileTyping() {
    if (mValidation.getRegexDuringTyping() != null) {
      TextWatcher validationTextWatcher = new Utils.AfterTextChangedOnlyTextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
          String text = editable.toString();
          text = prepareForValidation(text);
          mValidWhenTyping = isValidOnPattern(text, mValidation.getRegexWhileTypingPattern());
          setErrorMessage(mField, mValidWhenTyping, mValidation.getErrorDuringTyping());
        }
      };
      mField.addTextChangedListener(validationTextWatcher);
    }
  }

  private String prepareForValidation(String text) {
    if (requiresLuhnValidation()) {
      // Card numbers typed with spaces, for example "4111 1111", are checked as "41111111".
      text = StringUtils.removeWhiteSpaces(text);
    }
    return text;
  }

  private boolean requiresLuhnValidation() {
    return Validation.Type.LUHN.equals(mValidation.getType());
  }

  @Override
  public boolean isValid() {
    String text = mField.getText().toString();
    text = prepareForValidation(text);
    // Unlike validate(), this performs no Luhn check and sets no error styling.
    return mValidWhenTyping
        && isValidAsRequired(text, mValidation.isOptional())
        && isValidOnPattern(text, mValidation.getRegexPattern());
  }

  @Override
  public boolean validate() {
    String text = mField.getText().toString();
    text = prepareForValidation(text);
    boolean validating;
    if (mValidWhenTyping) {
      validating =
          isValidAsRequired(text, mValidation.isOptional())
              && isValidOnPattern(text, mValidation.getRegexPattern());
      if (validating && requiresLuhnValidation()) {
        validating = Utils.LuhnCheck.isValid(text);
      }
      setErrorMessage(
          mField, validating, mValidation.getErrorMessage());
      // validating when typing the text doesnt have to be valid
    } else {
      // The typing error stays displayed; this true is discarded because the return also requires
      // mValidWhenTyping.
      validating = true;
    }
    return mValidWhenTyping && validating;
  }
}
