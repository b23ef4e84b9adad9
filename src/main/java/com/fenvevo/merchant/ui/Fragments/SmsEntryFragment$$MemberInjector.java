package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SmsEntryFragment$$MemberInjector implements MemberInjector<SmsEntryFragment> {

  @Override
  public final void inject(SmsEntryFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
