package com.fenvevo.merchant.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Sizes and positions for the checkout animations, as shares of the view that holds them.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static int getPercentOfWidth(ViewGroup viewGroup, float percent) {
        return (int) (viewGroup.getWidth() * percent);
    }

    public static int getPercentOfHeight(ViewGroup viewGroup, float percent) {
        return (int) (viewGroup.getHeight() * percent);
    }

    /** Makes the image the given share of its parent's width, keeping the picture's proportions. */
    public static void resizeImageView(ImageView imageView, float percent) {
        int width = (int) (((View) imageView.getParent()).getWidth() * percent);
        Drawable drawable = imageView.getDrawable();
        int height = width;
        if (drawable != null && drawable.getIntrinsicWidth() > 0) {
            height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        }
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = width;
        params.height = height;
        imageView.setLayoutParams(params);
    }

    public static void setLabel(Activity activity, int viewId, CharSequence label) {
        ((TextView) activity.findViewById(viewId)).setText(label);
    }
}
