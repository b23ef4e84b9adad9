package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView whose text shrinks until it fits the view's width.
 */
public class AutoFitTextView extends TextView {

    public AutoFitTextView(Context context) {
        super(context);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        float size = getTextSize();
        while (available > 0 && size > 1 && getPaint().measureText(getText().toString()) > available) {
            size--;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
