package com.fenvevo.merchant.helpers;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class ReaderQualityIndicatorEventHandler$$Factory implements Factory<ReaderQualityIndicatorEventHandler> {

    @Override
    public final ReaderQualityIndicatorEventHandler createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        ReaderQualityIndicatorEventHandler readerQualityIndicatorEventHandler = new ReaderQualityIndicatorEventHandler();
        return readerQualityIndicatorEventHandler;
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
