/*
 * Event that wraps the Activity passed at construction, so a receiver can reach it through
 * getActivity.
 */
package com.fenvevo.merchant.reader.identitylib.event;

import android.app.Activity;

public class PasswordForgottenEvent {
    private Activity mActivity;

    public PasswordForgottenEvent(Activity activity) {
        this.mActivity = activity;
    }

    public Activity getActivity() {
        return this.mActivity;
    }
}
