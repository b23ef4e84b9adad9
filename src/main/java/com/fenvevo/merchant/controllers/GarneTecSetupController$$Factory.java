package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.location.LocationManager;
import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("all")
public final class GarneTecSetupController$$Factory implements Factory<GarneTecSetupController> {

    private MemberInjector<GarneTecSetupController> memberInjector = new GarneTecSetupController$$MemberInjector();

    @Override
    public final GarneTecSetupController createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        GarneTecSetupController garneTecSetupController = new GarneTecSetupController();
        memberInjector.inject(garneTecSetupController, targetScope);
        return garneTecSetupController;
    }

    @Override
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }

}
