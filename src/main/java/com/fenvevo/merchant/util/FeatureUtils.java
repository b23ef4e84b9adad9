package com.fenvevo.merchant.util;

import android.content.Context;

import com.fenvevo.merchant.CoreState;

/**
 * Helper which contains global feature flags which can be toggled on and off
 */
public class FeatureUtils {
    public final static int RESOURCE_NOT_FOUND = 0;

    // Feature flag for the printers rework
    public final static String FEATURE_PRINTERS_REWORK = "thermal_printers_discovery";

    // Feature flag for the redesigned referral feature
    public final static String FEATURE_REFERRAL = "redesigned_feature_referral";

    // Feature flag when SumUp 2.0 features are enabled
    public final static String FEATURE_SUMUP_2_0 = "feature_sumup_2_0";

    public static int getLocalFeaturesResourceId() {
        final Context context = CoreState.Instance().getContext();
        final String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier("local_features", "array", packageName);

        if (resId == RESOURCE_NOT_FOUND) {
            return 0;
        }

        return resId;
    }

    public static boolean isFeatureEnabled(String flagName) {

        final Context context = CoreState.Instance().getContext();

        // Find the internal flag name for the requested flag
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(flagName, "string", packageName);

        if (resId == RESOURCE_NOT_FOUND) {
            return false;
        }

        return CoreState.Instance().getUserPreferences().getFeatureFlag(context.getString(resId));
    }

    public static void setFeature(String flagName, boolean value) {
        final Context context = CoreState.Instance().getContext();
        // Find the internal flag name for the requested flag
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(flagName, "string", packageName);

        if (resId == RESOURCE_NOT_FOUND) {
            return;
        }

        CoreState.Instance().getUserPreferences().setFeatureFlag(context.getString(resId), value);

    }
}
