/*
 * Builds ApplicationSelectionFragment instances whose arguments Bundle holds the Screen under the
 * key screenData, and copies that Screen back into the fragment's mScreenData.
 * newApplicationSelectionFragment is the one-step form of constructing the builder and calling
 * build. injectArguments needs the arguments Bundle to be present and throws IllegalStateException
 * when the Bundle or the key is absent.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

public final class ApplicationSelectionFragmentBuilder {
  private final Bundle mArguments;

  public ApplicationSelectionFragmentBuilder(Screen screenData) {
    mArguments = new Bundle();
    mArguments.putSerializable("screenData", screenData);
  }

  static final void injectArguments(ApplicationSelectionFragment fragment) {
    final Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }
    fragment.mScreenData = (com.fenvevo.merchant.serverdriven.model.Screen) args.getSerializable("screenData");
  }

  public static ApplicationSelectionFragment newApplicationSelectionFragment(Screen screenData) {
    return new ApplicationSelectionFragmentBuilder(screenData).build();
  }

  public final ApplicationSelectionFragment build() {
    final ApplicationSelectionFragment fragment = new ApplicationSelectionFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
