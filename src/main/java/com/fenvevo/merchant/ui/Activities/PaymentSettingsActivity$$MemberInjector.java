package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PaymentSettingsActivity$$MemberInjector implements MemberInjector<PaymentSettingsActivity> {

  @Override
  public final void inject(PaymentSettingsActivity target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
