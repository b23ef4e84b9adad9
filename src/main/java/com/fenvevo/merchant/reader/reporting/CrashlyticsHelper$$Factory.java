/*
 * Toothpick factory that creates a new CrashlyticsHelper on each createInstance call through its
 * no-argument constructor. Both annotation checks return false, so there is no scoped or singleton
 * binding, and the given scope is returned unchanged as the target.
 */
package com.fenvevo.merchant.reader.reporting;

import toothpick.Scope;
import toothpick.Factory;

public final class CrashlyticsHelper$$Factory implements Factory<CrashlyticsHelper> {
    @Override // toothpick.Factory
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final CrashlyticsHelper createInstance(Scope scope) {
        return new CrashlyticsHelper();
    }

    @Override // toothpick.Factory
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }
}
