package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class DatecsFirmwareUpdateController$$Factory implements Factory<DatecsFirmwareUpdateController> {

    @Override
    public final DatecsFirmwareUpdateController createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        ReaderLibManager readerLibManager = targetScope.getInstance(ReaderLibManager.class);
        DatecsFirmwareUpdateController datecsFirmwareUpdateController = new DatecsFirmwareUpdateController(readerLibManager);
        return datecsFirmwareUpdateController;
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
