package com.fenvevo.merchant.Reporting;

import android.app.Activity;

import com.fenvevo.merchant.CoreState;

/** Update notices of the crash/update reporting service; used only where CoreState turns them on. */
public class HockeyUtil {

    public static void showHockeyAppUpdateNofiticationIfApplicable(Activity activity) {
        if (!CoreState.isHockeyUpdates()) {
            return;
        }
        throw new IllegalStateException("No update reporting service in this build");
    }
}
