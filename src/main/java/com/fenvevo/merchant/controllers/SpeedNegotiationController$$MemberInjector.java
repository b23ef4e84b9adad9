package com.fenvevo.merchant.controllers;

import android.content.Context;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class SpeedNegotiationController$$MemberInjector implements MemberInjector<SpeedNegotiationController> {

  @Override
  public final void inject(SpeedNegotiationController target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
  }
}
