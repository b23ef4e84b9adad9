package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.GarneTecFirmwareUpdateController;
import com.fenvevo.merchant.controllers.GarneTecSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecSetupActivity$$MemberInjector implements MemberInjector<GarneTecSetupActivity> {

  @Override
  public final void inject(GarneTecSetupActivity target, Scope scope) {
    target.mSetupController = scope.getInstance(GarneTecSetupController.class);
    target.mGarneTecFirmwareUpdateController = scope.getInstance(GarneTecFirmwareUpdateController.class);
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
    target.mSpeedNegotiationController = scope.getInstance(SpeedNegotiationController.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
