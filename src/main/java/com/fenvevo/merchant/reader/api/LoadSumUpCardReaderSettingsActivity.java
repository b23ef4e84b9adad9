/*
 * Lets a caller open the payment settings screen, but only for a logged-in user. In onSafeCreate
 * it injects its dependencies and then checks the identity model. A logged-out user ends the
 * activity with result code 8 and a message. A logged-in user is handed to
 * PaymentSettingsActivity, and this activity finishes at once. Each error result carries the code
 * twice, as the result code and as the "smp-result-code" extra, with the text in "smp-message".
 */
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.ui.activities.PaymentSettingsActivity;
import com.fenvevo.merchant.reader.ui.activities.SumUpReaderModuleBaseActivity;

import e3.Logger;

import javax.inject.Inject;

public class LoadSumUpCardReaderSettingsActivity extends SumUpReaderModuleBaseActivity {

    @Inject
    IdentityModel mIdentityModel;

    /**
     * It is static and finishes the activity passed in, not this one, so other activities can end
     * with the same result layout.
     */
    public static void sendAffiliateResponse(Activity activity, int code, String msg) {
        Logger.m("sendAffiliateResponse()");

        Intent intent = new Intent();
        intent.putExtra("smp-result-code", code);
        intent.putExtra("smp-message", msg);
        activity.setResult(code, intent);
        activity.finish();
    }

    private void cancelAffiliatePaymentSettings(int code, String msg) {
        Logger.m("cancelAffiliatePaymentSettings()");

        Intent intent = new Intent();
        intent.putExtra("smp-result-code", code);
        intent.putExtra("smp-message", msg);
        setResult(code, intent);
        finish();
    }

    @Override
    protected boolean requiresAccessToken() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
     * The payment settings are only opened for a logged in user, otherwise the caller gets an error result
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {

        // This must come first: mIdentityModel stays null until injection runs, and the next check
        // reads it.
        ReaderModuleCoreState.Instance().inject(this);

        if (!mIdentityModel.isLoggedIn()) {
            Logger.m("User is not logged in. Cancelling process");
            cancelAffiliatePaymentSettings(8, "Log in first before opening Payment Settings");
            return;
        }

        openPaymentSettings();
    }

    private void openPaymentSettings() {
        // Launch activity and end module
        Intent intent = new Intent(this, PaymentSettingsActivity.class);
        // With FORWARD_RESULT, any result that PaymentSettingsActivity sets goes to this
        // activity's caller, so finishing right after the start does not lose it.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }
}
