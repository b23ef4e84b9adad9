package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.location.LocationManager;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecSetupController$$MemberInjector implements MemberInjector<GarneTecSetupController> {

  @Override
  public final void inject(GarneTecSetupController target, Scope scope) {
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
    target.mLocationManager = scope.getInstance(LocationManager.class);
    target.mQualityEventHandler = scope.getInstance(ReaderQualityIndicatorEventHandler.class);
  }
}
