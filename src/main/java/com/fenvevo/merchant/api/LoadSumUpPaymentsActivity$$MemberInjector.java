package com.fenvevo.merchant.api;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class LoadSumUpPaymentsActivity$$MemberInjector implements MemberInjector<LoadSumUpPaymentsActivity> {

  @Override
  public final void inject(LoadSumUpPaymentsActivity target, Scope scope) {
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mLocationManager = scope.getInstance(LocationManager.class);
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
