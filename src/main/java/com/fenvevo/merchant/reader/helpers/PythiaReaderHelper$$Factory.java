/*
 * Toothpick factory that creates PythiaReaderHelper through its no-argument constructor without
 * using the scope. It declares no scope or singleton annotation and uses the scope it receives as
 * the target scope.
 */
package com.fenvevo.merchant.reader.helpers;

import i9.Factory;

import toothpick.Scope;

/**
 * Factory used by Toothpick to create {@link PythiaReaderHelper} instances and inject their
 * dependencies.
 */
@SuppressWarnings("unchecked")
public final class PythiaReaderHelper$$Factory implements Factory<PythiaReaderHelper> {
    @Override
    public PythiaReaderHelper createInstance(final Scope scope) {
        return new PythiaReaderHelper();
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
