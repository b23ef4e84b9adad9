package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

/**
 * Builder for {@link com.fenvevo.merchant.ui.Fragments.ManualEntryFragment}.
 */
public final class ManualEntryFragmentBuilder {
    private final Bundle mArguments = new Bundle();

    /**
     * Builder constructor for {@link ManualEntryFragment}.
     *
     * @param screenData The {@code Screen} stored as the fragment's "screenData" argument
     */
    public ManualEntryFragmentBuilder(
            Screen screenData) {
        mArguments.putSerializable("screenData",  screenData);
    }

    /**
     * Injects the fragment arguments to the given fragment.
     *
     * @param fragment The fragment into which the arguments should be injected. Must not be {@code null}.
     * @throws IllegalStateException if no arguments are set or screenData is missing
     */
    static final void injectArguments(final ManualEntryFragment fragment) {
        final Bundle arguments = fragment.getArguments();
        if (arguments == null) {
          throw new IllegalStateException("No arguments set");
        }

        if (!arguments.containsKey("screenData")) {
          throw new IllegalStateException("required argument screenData is not set");
        } else {
          fragment.mScreenData =  (com.fenvevo.merchant.serverdriven.model.Screen) arguments.getSerializable("screenData");
        }
    }

    public static ManualEntryFragment newManualEntryFragment(
            Screen screenData) {
        return new ManualEntryFragmentBuilder(screenData)
        .build();
    }

    /**
     * @return The new {@link com.fenvevo.merchant.ui.Fragments.ManualEntryFragment} with given
     *         arguments set.
     */
    public final ManualEntryFragment build() {
        final ManualEntryFragment fragment = new ManualEntryFragment();
        fragment.setArguments(mArguments);
        return fragment;
      }
}
