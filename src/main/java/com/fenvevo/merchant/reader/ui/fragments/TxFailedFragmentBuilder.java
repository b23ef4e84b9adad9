/*
 * Builds a TxFailedFragment whose arguments carry a required screen type and optional error
 * details, then copies those arguments back into the fragment's fields. The constructor stores the
 * type. Each chained setter adds one optional value and returns the builder, and build attaches
 * the Bundle. injectArguments reads every key that is present and fails only when the arguments or
 * the type are absent.
 */
package com.fenvevo.merchant.reader.ui.fragments;

import android.os.Bundle;

import com.fenvevo.merchant.reader.serverdriven.model.Screen;

public final class TxFailedFragmentBuilder {

    private final Bundle mArguments = new Bundle();

    public TxFailedFragmentBuilder(TxFailedFragment.ScreenType type) {
        mArguments.putSerializable("type", type);
    }

    public static TxFailedFragment newTxFailedFragment(TxFailedFragment.ScreenType type) {
        return new TxFailedFragmentBuilder(type).build();
    }

    public final TxFailedFragment build() {
        TxFailedFragment fragment = new TxFailedFragment();
        fragment.setArguments(this.mArguments);
        return fragment;
    }

    /**
     * Each setter writes one key, and injectArguments reads that same key string, so a key renamed
     * on one side only is silently dropped.
     */
    public final TxFailedFragmentBuilder errorCode(int errorCode) {
        mArguments.putInt("errorCode", errorCode);
        return this;
    }

    public final TxFailedFragmentBuilder errorMessage(String errorMessage) {
        mArguments.putString("errorMessage", errorMessage);
        return this;
    }

    public final TxFailedFragmentBuilder firstErrorMessageRes(int firstErrorMessageRes) {
        mArguments.putInt("firstErrorMessageRes", firstErrorMessageRes);
        return this;
    }

    public final TxFailedFragmentBuilder screenData(Screen screenData) {
        mArguments.putSerializable("screenData", screenData);
        return this;
    }

    public final TxFailedFragmentBuilder screenTitleRes(int screenTitleRes) {
        mArguments.putInt("screenTitleRes", screenTitleRes);
        return this;
    }

    public final TxFailedFragmentBuilder secondErrorMessageRes(int secondErrorMessageRes) {
        mArguments.putInt("secondErrorMessageRes", secondErrorMessageRes);
        return this;
    }

    static final void injectArguments(TxFailedFragment instance) {
        Bundle args = instance.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        } else {
            // Optional values are assigned only when their key is present, so an unset one leaves
            // the fragment field at whatever value it already holds.
            if (args.containsKey("errorCode")) {
                instance.mErrorCode = args.getInt("errorCode");
            }
            if (args.containsKey("errorMessage")) {
                instance.mErrorMessage = args.getString("errorMessage");
            }
            if (args.containsKey("firstErrorMessageRes")) {
                instance.mFirstErrorMessageRes = args.getInt("firstErrorMessageRes");
            }
            if (args.containsKey("screenData")) {
                instance.mScreenData = (Screen) args.getSerializable("screenData");
            }
            if (args.containsKey("screenTitleRes")) {
                instance.mScreenTitleRes = args.getInt("screenTitleRes");
            }
            if (args.containsKey("secondErrorMessageRes")) {
                instance.mSecondErrorMessageRes = args.getInt("secondErrorMessageRes");
            }
            // The required type is checked after the optional fields, so when this exception is
            // thrown those fields have already been written.
            if (!args.containsKey("type")) {
                throw new IllegalStateException("required argument type is not set");
            }
            instance.mType = (TxFailedFragment.ScreenType) args.getSerializable("type");
        }
    }
}
