/*
 * Validates one text field against a Validation object. It checks that a value is present unless
 * the field is optional, that the value matches a regex, and, for the LUHN type, that it passes a
 * Luhn checksum. An optional typing-time regex is checked after every edit, and its result is kept
 * in mValidWhenTyping. A failed typing check blocks both isValid and validate until a later edit
 * passes it. For LUHN fields, whitespace is removed before any check.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.widget.EditText;

import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

public class FieldValidator extends Validator {

    private final EditText mField;
    private final Validation mValidation;
    /**
     * Starts true so that a field with no typing regex, or one not yet edited, is not blocked;
     * only the text watcher changes it.
     */
    private boolean mValidWhenTyping = true;

    public FieldValidator(EditText field, Validation validation) {
        super(field.getCurrentTextColor());
        mField = field;
        mValidation = validation;
        addValidationWhileTyping();
    }

    private void addValidationWhileTyping() {
        // Without a typing regex no watcher is added, and mValidWhenTyping stays true for the life
        // of the object.
        if (mValidation.getRegexDuringTyping() == null) return;

        mField.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit re-runs the typing pattern on the current text and shows or clears the
                // typing error at once.
                String text = prepareForValidation(editable.toString());
                mValidWhenTyping = isValidOnPattern(text,
                        mValidation.getRegexWhileTypingPattern());
                setErrorMessage(mField, mValidWhenTyping, mValidation.getErrorDuringTyping());
            }
        });
    }

    /**
     * Only LUHN fields lose their whitespace, so "4111 1111 1111 1111" is checked as sixteen
     * digits; other types are checked exactly as typed.
     */
    private String prepareForValidation(String text) {
        return requiresLuhnValidation() ? StringUtils.removeWhiteSpaces(text) : text;
    }

    private boolean requiresLuhnValidation() {
        return Validation.Type.LUHN.equals(mValidation.getType());
    }

    /**
     * Leaves the error display untouched and skips the Luhn checksum, so a LUHN field can pass
     * here and still fail validate.
     */
    @Override
    public boolean isValid() {
        String text = prepareForValidation(mField.getText().toString());
        return mValidWhenTyping && isValidAsRequired(text, mValidation.isOptional())
                && isValidOnPattern(text, mValidation.getRegexPattern());
    }

    @Override
    public boolean validate() {
        boolean isValidOnPattern = true;
        String text = prepareForValidation(mField.getText().toString());

        // After a failed typing check, the full check is skipped, the typing error stays visible,
        // and false is returned.
        if (mValidWhenTyping) {
            isValidOnPattern = isValidAsRequired(text, mValidation.isOptional())
                    && isValidOnPattern(text, mValidation.getRegexPattern());

            // The checksum runs only once the required and pattern checks have passed.
            if (isValidOnPattern && requiresLuhnValidation())
                isValidOnPattern = Utils.LuhnCheck.isValid(text);

            setErrorMessage(mField, isValidOnPattern, mValidation.getErrorMessage());
        }
        return mValidWhenTyping && isValidOnPattern;
    }
}
