/*
 * Lets drawing code query a shadow flag and set a background and padding.
 */
package drawing;

import android.graphics.drawable.Drawable;

public interface DrawableHost {
    boolean hasShadow();
    void setBackgroundDrawable(Drawable d);
    void setPadding(int left, int top, int right, int bottom);
}
