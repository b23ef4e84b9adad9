package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecBtMoreHelpFragment$$MemberInjector implements MemberInjector<GarneTecBtMoreHelpFragment> {

  @Override
  public final void inject(GarneTecBtMoreHelpFragment target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
