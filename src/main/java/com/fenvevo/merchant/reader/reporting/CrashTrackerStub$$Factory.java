/*
 * Toothpick factory that returns a new CrashTrackerStub on each createInstance call and reads
 * nothing from the scope. Both annotation checks return false, so no scope or singleton binding is
 * declared, and the target scope is the one passed in.
 */
package com.fenvevo.merchant.reader.reporting;

import toothpick.Scope;
import toothpick.Factory;

public final class CrashTrackerStub$$Factory implements Factory<CrashTrackerStub> {
    @Override // toothpick.Factory
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final CrashTrackerStub createInstance(Scope scope) {
        return new CrashTrackerStub();
    }

    @Override // toothpick.Factory
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }
}
