package com.fenvevo.merchant.reader.ui.fragments;

import android.os.Bundle;

import com.fenvevo.merchant.reader.serverdriven.model.Screen;

/**
 * Builder for {@link com.fenvevo.merchant.reader.ui.fragments.ListSelectionFragment}.
 */
public final class ListSelectionFragmentBuilder {
    private final Bundle mArguments = new Bundle();

    /**
     * Builder constructor for {@link ListSelectionFragment}.
     *
     * @param screenData The {@code Screen} stored as the fragment's "screenData" argument
     */
    public ListSelectionFragmentBuilder(
            Screen screenData) {
        mArguments.putSerializable("screenData",  screenData);
    }

    /**
     * Injects the fragment arguments to the given fragment.
     *
     * @param fragment The fragment into which the arguments should be injected. Must not be {@code null}.
     * @throws IllegalStateException if no arguments are set or screenData is missing
     */
    static final void injectArguments(final ListSelectionFragment fragment) {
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

    public static ListSelectionFragment newListSelectionFragment(
            Screen screenData) {
        return new ListSelectionFragmentBuilder(screenData)
        .build();
    }

    /**
     * @return The new {@link com.fenvevo.merchant.reader.ui.fragments.ListSelectionFragment} with given
     *         arguments set.
     */
    public final ListSelectionFragment build() {
        final ListSelectionFragment fragment = new ListSelectionFragment();
        fragment.setArguments(mArguments);
        return fragment;
      }
}
