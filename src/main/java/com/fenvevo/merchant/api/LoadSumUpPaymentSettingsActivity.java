/*
 * Entry activity that opens payment settings for an outside caller only when a user is logged in,
 * and otherwise returns an error result to that caller. It hands off to PaymentSettingsActivity so
 * that screen's result reaches the original caller directly.
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;

import javax.inject.Inject;

public class LoadSumUpPaymentSettingsActivity extends SumUpBaseActivity {

    @Inject
    UserModel mUserModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to any views the base class
        // creates.
        setTheme(R.style.SumUpTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean requiresAccessToken() {
        return false;
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        // Injection must come before mUserModel is read, since the field is empty until then.
        CoreState.Instance().inject(this);
        if (!mUserModel.isLoggedIn()) {
            Log.i("User is not logged in. Cancelling process");
            cancelAffiliatePaymentSettings(8, "Log in first before opening Payment Settings");
            return;
        }
        openPaymentSettings();
    }

    private void openPaymentSettings() {
        Intent paymentSettingsIntent = new Intent(this, PaymentSettingsActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new activity;
        // finishing right away takes this screen out of the chain.
        paymentSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(paymentSettingsIntent);
        finish();
    }

    private void cancelAffiliatePaymentSettings(int resultCode, String message) {
        Log.i("cancelAffiliatePaymentSettings()");
        Intent intent = new Intent();
        // The result code is sent twice, as the activity result and as the smp-result-code extra,
        // together with a readable smp-message.
        intent.putExtra("smp-result-code", resultCode);
        intent.putExtra("smp-message", message);

        setResult(resultCode, intent);
        finish();
    }

    /**
     * Static version of the same response, so other activities can send a result in the same
     * extras format and close themselves.
     */
    public static void sendAffiliateResponse(Activity activity, int resultCode, String message) {
        Log.i("sendAffiliateResponse()");
        Intent intent = new Intent();
        intent.putExtra("smp-result-code", resultCode);
        intent.putExtra("smp-message", message);

        activity.setResult(resultCode, intent);
        activity.finish();
    }

}
