package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** A row of choices of which one is checked: one segment per choice. */
public class SegmentedButton extends RadioGroup {

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addSegment(int id, String text, boolean checked) {
        RadioButton segment = new RadioButton(getContext());
        segment.setId(id);
        segment.setText(text);
        addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (checked) {
            check(id);
        }
    }
}
