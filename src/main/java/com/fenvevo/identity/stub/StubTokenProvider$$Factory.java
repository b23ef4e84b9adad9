/*
 * Toothpick factory that makes a new StubTokenProvider on each createInstance call, resolving in
 * the requesting scope and declaring no scope annotation. Reuse therefore depends on
 * StubToothpickIdentityModule's singleton binding.
 */
package com.fenvevo.identity.stub;

import toothpick.Factory;

import toothpick.Scope;

public final class StubTokenProvider$$Factory
implements Factory<StubTokenProvider> {

    public StubTokenProvider$$Factory() {
        super();
    }

    public final StubTokenProvider createInstance(Scope scope) {
        return new StubTokenProvider();
    }

    public final Scope getTargetScope(Scope scope) {
        return scope;
    }

    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    public final boolean hasScopeAnnotation() {
        return false;
    }
}
