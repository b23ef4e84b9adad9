/*
 * Validates a card expiry date entered as separate month and year fields. Optional month and year
 * field validators run first. Only when both pass is the date checked against the current time,
 * and the result then shows or clears one shared error message on both fields. isValid reports
 * only on the two field validators, while validate also checks the date and updates the error
 * display.
 */
package com.fenvevo.merchant.validators;

import android.widget.EditText;

import com.fenvevo.merchant.reader.util.ValidationUtils;

import java.util.Calendar;

public class ExpiryValidator extends Validator {

    private final EditText mMonth;
    private final EditText mYear;
    private final String mErrorMessage;
    private FieldValidator mMonthValidator;
    private FieldValidator mYearValidator;

    public ExpiryValidator(EditText month, EditText year, String errorMessage) {
        super(month.getCurrentTextColor());
        mMonth = month;
        mYear = year;
        mErrorMessage = errorMessage;
    }

    /**
     * Both validators must be FieldValidator instances; any other Validator subtype makes these
     * casts throw ClassCastException.
     */
    public ExpiryValidator(Validator monthValidator, EditText month, Validator yearValidator,
            EditText year, String errorMessage) {
        this(month, year, errorMessage);
        mMonthValidator = (FieldValidator) monthValidator;
        mYearValidator = (FieldValidator) yearValidator;
    }

    private boolean isMonthValid() {
        // A missing field validator counts as passing, here and in the other three helpers below.
        return mMonthValidator == null || mMonthValidator.isValid();
    }

    /**
     * Empty or non-numeric text makes Integer.valueOf throw, which counts as an invalid date;
     * otherwise ValidationUtils.isExpired decides against the current Calendar.
     */
    private boolean isValidExpiryDate() {
        String month = mMonth.getText().toString();
        String year = mYear.getText().toString();
        try {
            int monthInt = Integer.valueOf(month);
            int yearInt = Integer.valueOf(year);
            return !ValidationUtils.isExpired(Calendar.getInstance(), monthInt, yearInt);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isYearValid() {
        return mYearValidator == null || mYearValidator.isValid();
    }

    private boolean validateMonth() {
        return mMonthValidator == null || mMonthValidator.validate();
    }

    private boolean validateYear() {
        return mYearValidator == null || mYearValidator.validate();
    }

    /**
     * The date itself is not checked here, so an expired but well-formed month and year still
     * return true.
     */
    @Override
    public boolean isValid() {
        return isMonthValid() && isYearValid();
    }

    @Override
    public boolean validate() {
        // The && short-circuits, so when the month fails, the year validator does not run and its
        // error display is not refreshed. The date is computed either way.
        boolean fieldsValid = validateMonth() && validateYear();
        boolean expiryDateValid = isValidExpiryDate();

        // The date error is shown or cleared only when both fields pass on their own, so it never
        // replaces a field's own error message.
        if (fieldsValid) {
            setErrorMessage(mMonth, expiryDateValid, mErrorMessage);
            setErrorMessage(mYear, expiryDateValid, mErrorMessage);
        }
        return fieldsValid && expiryDateValid;
    }
}
