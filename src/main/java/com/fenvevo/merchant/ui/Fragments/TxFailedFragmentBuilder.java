/*
 * Collects TxFailedFragment arguments in a Bundle under fixed string keys and attaches that Bundle
 * to a new fragment; injectArguments later copies the values back into the fragment's fields. The
 * setters and injectArguments must use matching keys, and type is the only required one.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.model.Screen;

@SuppressWarnings("ALL")
public final class TxFailedFragmentBuilder {

  private final Bundle mArguments;

  public TxFailedFragmentBuilder(TxFailedFragment.ScreenType type) {
    mArguments = new Bundle();
    // The type is stored up front, so every builder output carries the required key.
    mArguments.putSerializable("type", type);
  }

  public final TxFailedFragment build() {
    TxFailedFragment fragment = new TxFailedFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }

  public static TxFailedFragment newTxFailedFragment(TxFailedFragment.ScreenType type) {
    return new TxFailedFragmentBuilder(type).build();
  }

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

  /**
   * Copies only keys that are present, so unset values keep the field defaults; for example,
   * mErrorCode stays 0. Throws when no arguments were set or when type is missing, and the type
   * check comes last, after the optional fields have been copied.
   */
  static final void injectArguments(TxFailedFragment fragment) {
    Bundle args = fragment.getArguments();
    if (args == null) {
      throw new IllegalStateException("No arguments set");
    }
    if (args.containsKey("errorCode")) {
      fragment.mErrorCode = args.getInt("errorCode");
    }
    if (args.containsKey("errorMessage")) {
      fragment.mErrorMessage = args.getString("errorMessage");
    }
    if (args.containsKey("firstErrorMessageRes")) {
      fragment.mFirstErrorMessageRes = args.getInt("firstErrorMessageRes");
    }
    if (args.containsKey("screenData")) {
      fragment.mScreenData = (Screen) args.getSerializable("screenData");
    }
    if (args.containsKey("screenTitleRes")) {
      fragment.mScreenTitleRes = args.getInt("screenTitleRes");
    }
    if (args.containsKey("secondErrorMessageRes")) {
      fragment.mSecondErrorMessageRes = args.getInt("secondErrorMessageRes");
    }
    if (!args.containsKey("type")) {
      throw new IllegalStateException("required argument type is not set");
    }
    fragment.mType = (TxFailedFragment.ScreenType) args.getSerializable("type");
  }
}
