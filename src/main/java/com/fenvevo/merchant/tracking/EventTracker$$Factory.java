package com.fenvevo.merchant.tracking;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class EventTracker$$Factory implements Factory<EventTracker> {

    @Override
    public final EventTracker createInstance(Scope scope) {
        return new EventTracker();
    }

    @Override
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }

    @Override
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }
}
