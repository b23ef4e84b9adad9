/*
 * Shared base for field validators, supplying required and regex checks plus error styling that
 * swaps the text colour and the EditText error message.
 */
package com.fenvevo.merchant.validators;

import android.text.TextUtils;
import android.widget.EditText;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ThemeUtils;

import java.util.regex.Pattern;

public abstract class Validator {

  protected final int mErrorColour;
  protected final int mDefaultEditTextColour;

  protected Validator(int defaultEditTextColour) {
    // The theme error colour is read at construction, so CoreState must already hold a context.
    mErrorColour = ThemeUtils.getColorFromThemeAttribute(R.attr.sumupColorError, CoreState.Instance().getContext());
    mDefaultEditTextColour = defaultEditTextColour;
  }

  public abstract boolean isValid();

  public abstract boolean validate();

  public final boolean isValidAsRequired(String text, boolean isOptionalText) {
    boolean notEmpty = !TextUtils.isEmpty(text);
    // Optional fields pass even when empty or null.
    return isOptionalText || notEmpty;
  }

  public final boolean isValidOnPattern(String text, Pattern pattern) {
    // A null pattern accepts anything; matches() requires the whole text to match.
    return pattern == null || pattern.matcher(text).matches();
  }

  public void setErrorMessage(EditText e, boolean valid, String message) {
    if (valid) {
      e.setTextColor(mDefaultEditTextColour);
      e.setError(null);
    } else {
      e.setTextColor(mErrorColour);
      e.setError(message);
    }
  }
}
