/*
 * Icepick injector for ManualEntryFragment state. Save lets the superclass injector write first
 * and then stores mScreenData as a Serializable; restore reads it back before delegating to the
 * superclass.
 */
package com.fenvevo.merchant.reader.ui.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ManualEntryFragment$$Icepick<T extends com.fenvevo.merchant.reader.ui.fragments.ManualEntryFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.fenvevo.merchant.reader.ui.fragments.ManualEntryFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle, as on first creation, leaves the target untouched.
    if (state == null) {
      return;
    }
    target.mScreenData = H.getSerializable(state, "mScreenData");

    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);

    H.putSerializable(state, "mScreenData", target.mScreenData);
  }
}
