/*
 * Fills each of the ten @Inject fields of a GarneTecSetupController from a toothpick Scope, with
 * one scope.a lookup per field keyed by that field's class.
 */
package com.fenvevo.merchant.reader.controllers;

import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.CardReaderHelper;
import com.fenvevo.merchant.reader.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.reader.location.LocationManager;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;
import com.fenvevo.merchant.reader.tracking.AnalyticsTracker;

import toothpick.Scope;
import toothpick.e_2;

public final class GarneTecSetupController$$MemberInjector implements e_2<GarneTecSetupController> {
    /**
     * Fields are assigned in a fixed order and overwrite whatever they held before; the controller
     * must not be null. Direct assignment works because the fields are protected or
     * package-private and this class is in the same package. Non-injected fields such as
     * mGarneTecReaderDevice and the selection state are left untouched.
     */
    @Override
    public final void inject(GarneTecSetupController garneTecSetupController, Scope scope) {
        garneTecSetupController.mBluetoothHelper = scope.a(
                BluetoothHelper.class);
        garneTecSetupController.mReaderCoreManager = scope.a(
                ReaderCoreManager.class);
        garneTecSetupController.mReaderConfigurationModel = scope.a(
                ReaderConfigurationModel.class);
        garneTecSetupController.mCardReaderHelper = scope.a(
                CardReaderHelper.class);
        garneTecSetupController.mReaderPreferencesManager = scope.a(
                ReaderPreferencesManager.class);
        garneTecSetupController.mQualityEventHandler = scope.a(
                ReaderQualityIndicatorEventHandler.class);
        garneTecSetupController.mLocationManager = scope.a(
                LocationManager.class);
        garneTecSetupController.mAirUsbDiscoveryController =
                scope.a(AirUsbDiscoveryController.class);
        garneTecSetupController.mAnalyticsTracker =
                scope.a(AnalyticsTracker.class);
        garneTecSetupController.mCardReaderBTSmartDiscoveryController =
                scope.a(
                        CardReaderBTSmartDiscoveryController.class);
    }
}
