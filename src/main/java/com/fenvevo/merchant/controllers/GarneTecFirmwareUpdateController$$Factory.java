package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("all")
public final class GarneTecFirmwareUpdateController$$Factory implements Factory<GarneTecFirmwareUpdateController> {

    private MemberInjector<GarneTecFirmwareUpdateController> memberInjector = new GarneTecFirmwareUpdateController$$MemberInjector();

    @Override
    public final GarneTecFirmwareUpdateController createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        ReaderLibManager readerLibManager = targetScope.getInstance(ReaderLibManager.class);
        GarneTecFirmwareUpdateController garneTecFirmwareUpdateController = new GarneTecFirmwareUpdateController(readerLibManager);
        memberInjector.inject(garneTecFirmwareUpdateController, targetScope);
        return garneTecFirmwareUpdateController;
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
