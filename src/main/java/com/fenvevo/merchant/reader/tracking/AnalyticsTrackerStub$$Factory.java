/*
 * Toothpick factory that returns a new AnalyticsTrackerStub on each createInstance call, without
 * using the scope. Both annotation checks return false, so no scope or singleton binding is
 * declared, and the target scope is the one passed in.
 */
package com.fenvevo.merchant.reader.tracking;

import toothpick.Scope;
import toothpick.Factory;

public final class AnalyticsTrackerStub$$Factory implements Factory<AnalyticsTrackerStub> {
    @Override // toothpick.Factory
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final AnalyticsTrackerStub createInstance(Scope scope) {
        return new AnalyticsTrackerStub();
    }

    @Override // toothpick.Factory
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }
}
