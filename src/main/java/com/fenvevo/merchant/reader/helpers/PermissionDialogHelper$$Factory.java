/*
 * Toothpick factory that builds PermissionDialogHelper with its no-argument constructor and
 * ignores the scope it is given. It reports neither a scope annotation nor a singleton annotation,
 * and it returns the scope it receives as its target scope.
 */
package com.fenvevo.merchant.reader.helpers;

import toothpick.Factory;

import toothpick.Scope;

/**
 * Factory used by Toothpick to create {@link PermissionDialogHelper} instances and inject their
 * dependencies.
 */
@SuppressWarnings("unchecked")
public final class PermissionDialogHelper$$Factory implements Factory<PermissionDialogHelper> {
    @Override
    public PermissionDialogHelper createInstance(final Scope scope) {
        return new PermissionDialogHelper();
    }

    @Override
    public Scope getTargetScope(Scope scope) {
        return scope;
    }

    @Override
    public boolean hasScopeAnnotation() {
        return false;
    }

    @Override
    public boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }
}
