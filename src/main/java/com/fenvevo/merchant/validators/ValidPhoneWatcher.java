package com.fenvevo.merchant.validators;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;

/**
 * Follows the typed phone number: the send button is on while there is a number, and the field
 * marks a number that is not a valid mobile number for the phone spec or the business country
 * (sending it then asks for confirmation).
 */
public class ValidPhoneWatcher implements TextWatcher {

    private final Context mContext;
    private final EditText mField;
    private final Button mButton;
    private final PhoneSpec mPhoneSpec;
    private final String mLocalCountryCode;

    public ValidPhoneWatcher(Context context, EditText field, Button button, PhoneSpec phoneSpec, String localCountryCode) {
        mContext = context;
        mField = field;
        mButton = button;
        mPhoneSpec = phoneSpec;
        mLocalCountryCode = localCountryCode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        mButton.setEnabled(!TextUtils.isEmpty(s));
        boolean valid = TextUtils.isEmpty(s) || PhoneNumberValidator.isPhoneValid(s, mPhoneSpec, mLocalCountryCode);
        mField.setError(valid ? null : mContext.getString(R.string.sumup_phone_number_invalid));
    }
}
