package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecBtSmartErrorFragment$$MemberInjector implements MemberInjector<GarneTecBtSmartErrorFragment> {

  @Override
  public final void inject(GarneTecBtSmartErrorFragment target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
