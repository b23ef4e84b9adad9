package com.fenvevo.merchant.reader.api;

import android.content.Context;

import com.fenvevo.merchant.CoreState;

/** Starts the payment SDK; the app calls it once before any other SDK call. */
public final class SumUpState {

    public static void init(Context context) {
        CoreState.init(context);
    }
}
