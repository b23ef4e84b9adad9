/*
 * Creates SmsEntryFragment instances whose Screen is stored as a serializable "screenData"
 * argument, and copies that argument back into the fragment. newSmsEntryFragment and build set the
 * arguments; SmsEntryFragment.onCreate then calls injectArguments, which fails fast when the
 * arguments or the key are missing.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

public final class SmsEntryFragmentBuilder {
    /**
     * Every build call hands this same Bundle object to a new fragment.
     */
    private final Bundle mArguments = new Bundle();


    public SmsEntryFragmentBuilder(Screen screenData) {
        mArguments.putSerializable("screenData", screenData);
    }


    /**
     * Throws IllegalStateException when the fragment has no arguments or lacks "screenData";
     * otherwise it sets mScreenData.
     */
    static final void injectArguments(SmsEntryFragment instance) {
        Bundle args = instance.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!args.containsKey("screenData")){
            throw new IllegalStateException("required argument screenData is not set");
        }
        instance.mScreenData = (Screen) args.getSerializable("screenData");
    }

    /**
     * Creates a SmsEntryFragment using the arguments provided.
     */
    public static SmsEntryFragment newSmsEntryFragment(Screen screenData) {
        return new SmsEntryFragmentBuilder(screenData).build();
    }

    /**
     * Creates a SmsEntryFragment using the arguments provided.
     */
    public final SmsEntryFragment build() {
        SmsEntryFragment smsEntryFragment = new SmsEntryFragment();
        smsEntryFragment.setArguments(mArguments);
        return smsEntryFragment;
    }

}
