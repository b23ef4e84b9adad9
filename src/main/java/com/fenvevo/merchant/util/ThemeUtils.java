/*
 * Resolves a color theme attribute through ThemeColors, using SumUpTheme as the style for the
 * lookup.
 */
package com.fenvevo.merchant.util;

import android.content.Context;

import com.fenvevo.merchant.R;

import theme.ThemeColors;

public class ThemeUtils {
    public static int getColorFromThemeAttribute(int resId, Context context) {

        return ThemeColors.resolveColor(resId, context, R.style.SumUpTheme);
    }
}
