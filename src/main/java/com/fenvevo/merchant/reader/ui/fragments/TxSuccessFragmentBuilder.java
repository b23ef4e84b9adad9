/*
 * Builds a TxSuccessFragment whose argument Bundle holds a required transaction code and an
 * optional screen description. injectArguments later copies those values into the fragment's
 * fields and throws when the arguments or the transaction code key are absent.
 */
package com.fenvevo.merchant.reader.ui.fragments;

import android.os.Bundle;

import com.fenvevo.merchant.reader.serverdriven.model.Screen;

public final class TxSuccessFragmentBuilder {

    private final Bundle mArguments = new Bundle();

    public TxSuccessFragmentBuilder(String transactionCode) {
        mArguments.putString("transactionCode", transactionCode);
    }

    public static TxSuccessFragment newTxSuccessFragment(String transactionCode) {
        return new TxSuccessFragmentBuilder(transactionCode).build();
    }

    public final TxSuccessFragment build() {
        TxSuccessFragment fragment = new TxSuccessFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }

    public final TxSuccessFragmentBuilder screenData(Screen screenData) {
        mArguments.putSerializable("screenData", screenData);
        return this;
    }

    static final void injectArguments(TxSuccessFragment instance) {
        Bundle args = instance.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        } else {
            // screenData is optional, so when it is absent the field is left untouched;
            // transactionCode below must be present, though its value may be null.
            if (args.containsKey("screenData")) {
                instance.mScreenData = (Screen) args.getSerializable("screenData");
            }
            if (!args.containsKey("transactionCode")) {
                throw new IllegalStateException("required argument transactionCode is not set");
            }
            instance.mTransactionCode = args.getString("transactionCode");
        }
    }
}
