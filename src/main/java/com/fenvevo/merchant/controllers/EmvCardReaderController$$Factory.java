package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.tracking.EventTracker;
import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

@SuppressWarnings("all")
public final class EmvCardReaderController$$Factory implements Factory<EmvCardReaderController> {

    private MemberInjector<EmvCardReaderController> memberInjector = new EmvCardReaderController$$MemberInjector();

    @Override
    public final EmvCardReaderController createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        EmvCardReaderController emvCardReaderController = new EmvCardReaderController();
        memberInjector.inject(emvCardReaderController, targetScope);
        return emvCardReaderController;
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
