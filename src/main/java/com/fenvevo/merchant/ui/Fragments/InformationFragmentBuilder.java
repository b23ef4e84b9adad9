package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

public final class InformationFragmentBuilder {
  private final Bundle mArguments;

  public InformationFragmentBuilder(Screen screenData) {
    mArguments = new Bundle();
    mArguments.putSerializable("screenData", screenData);
  }

  static final void injectArguments(InformationFragment fragment) {
    final Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (!args.containsKey("screenData")) {
      throw new IllegalStateException("required argument screenData is not set");
    }
    fragment.mScreenData = (com.fenvevo.merchant.serverdriven.model.Screen) args.getSerializable("screenData");
  }

  public static InformationFragment newInformationFragment(Screen screenData) {
    return new InformationFragmentBuilder(screenData).build();
  }

  public final InformationFragment build() {
    final InformationFragment fragment = new InformationFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
