/*
 * Fills the five @Inject fields of GarneTecFirmwareUpdateController, assigning each one the result
 * of scope.a called with that field's class. The fields are package-private, so this class has to
 * share the controller's package to reach them.
 */
package com.fenvevo.merchant.reader.controllers;

import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;

import toothpick.Scope;
import toothpick.e_2;

public final class GarneTecFirmwareUpdateController$$MemberInjector implements e_2<GarneTecFirmwareUpdateController> {
  
  @Override
  public void inject(GarneTecFirmwareUpdateController target, Scope scope) {
    target.mReaderQualityIndicatorEventHandler = scope.a(ReaderQualityIndicatorEventHandler.class);
    target.mReaderConfigurationModel = scope.a(ReaderConfigurationModel.class);
    target.mReaderPreferencesManager = scope.a(ReaderPreferencesManager.class);
    target.mCardReaderHelper = scope.a(CardReaderHelper.class);
    target.mReaderCoreManager = scope.a(ReaderCoreManager.class);
  }
  
}
