package com.fenvevo.merchant.reader.ui.fragments;

import android.os.Bundle;

import com.fenvevo.merchant.reader.serverdriven.model.Screen;

/**
 * Builder for {@link com.fenvevo.merchant.reader.ui.fragments.ApplicationSelectionFragment}.
 */
public final class ApplicationSelectionFragmentBuilder {
    private final Bundle mArguments = new Bundle();

    /**
     * Builder constructor for {@link ApplicationSelectionFragment}.
     *
     * @param screenData The {@code Screen} stored as the fragment's "screenData" argument
     */
    public ApplicationSelectionFragmentBuilder(
            Screen screenData) {
        mArguments.putSerializable("screenData",  screenData);
    }

    /**
     * Injects the fragment arguments to the given fragment.
     *
     * @param fragment The fragment into which the arguments should be injected. Must not be {@code null}.
     * @throws IllegalStateException if no arguments are set or screenData is missing
     */
    static final void injectArguments(final ApplicationSelectionFragment fragment) {
        final Bundle arguments = fragment.getArguments();
        if (arguments == null) {
          throw new IllegalStateException("No arguments set");
        }

        if (!arguments.containsKey("screenData")) {
          throw new IllegalStateException("required argument screenData is not set");
        } else {
          fragment.mScreenData =  (com.fenvevo.merchant.reader.serverdriven.model.Screen) arguments.getSerializable("screenData");
        }
    }

    public static ApplicationSelectionFragment newApplicationSelectionFragment(
            Screen screenData) {
        return new ApplicationSelectionFragmentBuilder(screenData)
        .build();
    }

    /**
     * @return The new {@link com.fenvevo.merchant.reader.ui.fragments.ApplicationSelectionFragment} with given
     *         arguments set.
     */
    public final ApplicationSelectionFragment build() {
        final ApplicationSelectionFragment fragment = new ApplicationSelectionFragment();
        fragment.setArguments(mArguments);
        return fragment;
      }
}
