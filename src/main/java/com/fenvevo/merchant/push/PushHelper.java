package com.fenvevo.merchant.push;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;

/**
 * Ties push messages to the logged-in merchant. No push service is part of this build, so the
 * binding is kept on the device (preferences "push", key "merchant_code") for when one is.
 */
public class PushHelper {

    public static void bindMerchant(String merchantCode) {
        CoreState.Instance().getContext().getSharedPreferences("push", Context.MODE_PRIVATE)
                .edit().putString("merchant_code", merchantCode).apply();
        Log.i("Push bound to merchant " + merchantCode);
    }
}
