package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecFirmwareUpdateController$$MemberInjector implements MemberInjector<GarneTecFirmwareUpdateController> {

  @Override
  public final void inject(GarneTecFirmwareUpdateController target, Scope scope) {
    target.mReaderQualityIndicatorEventHandler = scope.getInstance(ReaderQualityIndicatorEventHandler.class);
  }
}
