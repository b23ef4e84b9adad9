package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads a colour that a theme attribute names: from the context's theme, else from the given style. */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int resolveColor(int attr, Context context, int style) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        TypedArray styled = context.obtainStyledAttributes(style, new int[] {attr});
        try {
            return styled.getColor(0, 0);
        } finally {
            styled.recycle();
        }
    }
}
