package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.tracking.EventTracker;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecBTSmartDiscoveryController$$MemberInjector implements MemberInjector<GarneTecBTSmartDiscoveryController> {

  @Override
  public final void inject(GarneTecBTSmartDiscoveryController target, Scope scope) {
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
