/*
 * Keeps a keypad-entered amount as an integer count of minor units in mAmount and redraws it after
 * every change as a localized currency string, with the symbol and the amount set in different
 * typefaces. mFactor comes from the currency's minimum fraction digits and converts between that
 * integer and the BigDecimal amount. mFactor is 0 and mCurrency null until setCurrency runs, and
 * every mutator formats with both.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;

import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MathUtils;

import java.math.BigDecimal;

public class TerminalMoneyTextView extends AutoFitTextView {

    private static final String FONT_FAMILY_AMOUNT = "sans-serif-light";
    private static final String FONT_FAMILY_CURRENCY = "sans-serif-thin";

    /**
     * Upper bound on mAmount in minor units. Since mAmount is at most 99999999, mAmount * 10 + 9
     * peaks at 999999999 and never overflows int.
     */
    private static final int MAX_AMOUNT = 99999999;

    private String mCurrency;
    /**
     * Scale from the displayed amount to stored minor units. With a factor of 100, an mAmount of
     * 1234 reads back as 12.34.
     */
    private int mFactor;
    private int mAmount;

    public TerminalMoneyTextView(Context context) {
        this(context, null);
    }

    public TerminalMoneyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param n digit to append; values outside 0 to 9 are ignored
     * @return false if appending the digit would exceed the maximum amount
     */
    public boolean addDigit(int n) {
        if ((n >= 0) && (n <= 9)) {
            // Shifts the existing digits left one place, so 123 with n = 4 becomes 1234.
            int tempAmount = mAmount * 10 + n;
            if (tempAmount > MAX_AMOUNT) {
                return false;
            }
            mAmount = tempAmount;
            updateText();
        }
        return true;
    }

    public void clear() {
        mAmount = 0;
        updateText();
    }

    public void deleteDigit() {
        // Integer division drops the last digit, so 1234 becomes 123, and 0 stays 0.
        mAmount /= 10;
        updateText();
    }

    public BigDecimal getAmount() {
        return BigDecimalUtils.divide(new BigDecimal(mAmount), new BigDecimal(mFactor),
                                      String.valueOf(mFactor).length() - 1);
    }

    public boolean isEmpty() {
        return mAmount == 0;
    }

    public void setAmount(final BigDecimal amount) {
        // intValue truncates anything finer than the factor allows: 12.345 times 100 is 1234.5,
        // stored as 1234.
        mAmount = amount.multiply(new BigDecimal(mFactor)).intValue();
        updateText();
    }

    public void setCurrency(final String currency) {
        final int fractionDigits = LocalMoneyFormatUtils
                .getNumberFormat(currency)
                .getMinimumFractionDigits();

        mFactor = (int) MathUtils.getFactor(fractionDigits);
        mCurrency = currency;
        updateText();
    }

    private void updateText() {

        final String amountText = LocalMoneyFormatUtils.formatAmount(getAmount(), mCurrency);
        final String symbol = LocalMoneyFormatUtils.getCurrencySymbol(mCurrency);

        // Removes the symbol so that, for a suffix symbol, the length of the amount part alone can
        // be measured.
        final String amountWithoutSymbol = amountText.replace(symbol, "");

        // The first span covers the symbol when it is a prefix, otherwise the amount part
        final boolean isPrefix = amountText.startsWith(symbol);
        // For a suffix symbol such as "12,34 €", amountWithoutSymbol is "12,34 " with length 6.
        // The amount font then covers 0 to 6 and the currency font covers the rest.
        final int symbolLength = isPrefix ? symbol.length() : amountWithoutSymbol.length();

        final String firstFont = isPrefix ? FONT_FAMILY_CURRENCY : FONT_FAMILY_AMOUNT;
        final String secondFont = isPrefix ? FONT_FAMILY_AMOUNT : FONT_FAMILY_CURRENCY;

        final Spannable spannableString = new SpannableString(amountText);
        spannableString.setSpan(new TypefaceSpan(firstFont),
                                0,
                                symbolLength,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TypefaceSpan(secondFont),
                                symbolLength,
                                amountText.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(spannableString);
    }
}
