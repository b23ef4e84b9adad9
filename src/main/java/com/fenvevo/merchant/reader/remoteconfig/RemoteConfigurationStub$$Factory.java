/*
 * Toothpick factory that builds a new RemoteConfigurationStub on each createInstance call and
 * ignores the scope argument. Both annotation checks return false, so it declares no scope or
 * singleton binding, and the target scope is the scope passed in.
 */
package com.fenvevo.merchant.reader.remoteconfig;

import toothpick.Scope;
import toothpick.Factory;

public final class RemoteConfigurationStub$$Factory implements Factory<RemoteConfigurationStub> {
    @Override // toothpick.Factory
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override // toothpick.Factory
    public final RemoteConfigurationStub createInstance(Scope scope) {
        return new RemoteConfigurationStub();
    }

    @Override // toothpick.Factory
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }
}
