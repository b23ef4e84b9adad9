package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import com.fenvevo.merchant.ui.Activities.LoginActivity;

/** The app's entry to the payment SDK's screens. */
public final class SumUpAPI {

    /**
     * Opens the SDK's login screen. Its result carries {@code smp-result-code} (1 logged in,
     * 11 already logged in) and {@code smp-message}.
     */
    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("affiliate-key", login.getAffiliateKey());
        intent.putExtra("access-token", login.getAccessToken());
        activity.startActivityForResult(intent, requestCode);
    }
}
