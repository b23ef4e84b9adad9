package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;

import com.fenvevo.merchant.api.ApiParameter;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.api.SumUpPayment;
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

    /**
     * Starts the SDK's checkout for the payment. Its result carries {@code smp-result-code},
     * {@code smp-message}, {@code smp-tx-code} and {@code tx-info}.
     */
    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        Intent intent = new Intent(activity, LoadSumUpPaymentsActivity.class);
        intent.setAction("com.fenvevo.payment");
        intent.putExtra(ApiParameter.AFFILIATE_KEY.canonicalName(), payment.getAffiliateKey());
        intent.putExtra(ApiParameter.AMOUNT.canonicalName(), payment.getTotal());
        intent.putExtra(ApiParameter.CURRENCY.canonicalName(), payment.getCurrency().getIsoCode());
        intent.putExtra(ApiParameter.TITLE.canonicalName(), payment.getTitle());
        intent.putExtra(ApiParameter.TIP_AMOUNT.canonicalName(), payment.getTip());
        intent.putExtra(ApiParameter.SKIP_SUCCESS_SCREEN.canonicalName(), Boolean.TRUE.equals(payment.isSkipSuccess()));
        intent.putExtra(ApiParameter.RECEIPT_EMAIL.canonicalName(), payment.getReceiptEmailAddress());
        intent.putExtra(ApiParameter.RECEIPT_PHONE.canonicalName(), payment.getReceiptPhoneNumber());
        intent.putExtra(ApiParameter.ADDITIONAL_INFO.canonicalName(), payment.getAdditionalInfo());
        intent.putExtra(ApiParameter.FOREIGN_TRANSACTION_ID.canonicalName(), payment.getForeignTransactionId());
        activity.startActivityForResult(intent, requestCode);
    }
}
