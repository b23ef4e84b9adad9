package com.fenvevo.merchant.util;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class TimerHelper$$Factory implements Factory<TimerHelper> {

    @Override
    public final TimerHelper createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        TimerHelper timerHelper = new TimerHelper();
        return timerHelper;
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
