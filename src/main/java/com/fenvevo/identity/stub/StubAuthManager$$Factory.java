/*
 * Toothpick factory for StubAuthManager that creates it with no dependencies in whatever scope
 * asks. It reports neither a scope nor a provides-singleton annotation, so instance reuse is left
 * to the module binding.
 */
package com.fenvevo.identity.stub;

import toothpick.Factory;

import toothpick.Scope;

public final class StubAuthManager$$Factory
implements Factory<StubAuthManager> {

    public StubAuthManager$$Factory() {
        super();
    }

    public final StubAuthManager createInstance(Scope scope) {
        return new StubAuthManager();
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
