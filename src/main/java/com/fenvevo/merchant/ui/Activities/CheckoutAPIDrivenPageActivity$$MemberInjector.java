package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class CheckoutAPIDrivenPageActivity$$MemberInjector implements MemberInjector<CheckoutAPIDrivenPageActivity> {

  @Override
  public final void inject(CheckoutAPIDrivenPageActivity target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mLocationManager = scope.getInstance(LocationManager.class);
  }
}
