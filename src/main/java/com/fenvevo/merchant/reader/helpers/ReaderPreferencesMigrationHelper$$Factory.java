/*
 * Toothpick factory that creates ReaderPreferencesMigrationHelper through its injected no-argument
 * constructor, which builds its own ReaderPreferencesManager. The scope is ignored, no scope or
 * singleton annotation is reported, and the given scope is used as the target.
 */
package com.fenvevo.merchant.reader.helpers;

import i9.Factory;

import toothpick.Scope;

/**
 * Factory used by Toothpick to create {@link ReaderPreferencesMigrationHelper} instances and inject their
 * dependencies.
 */
@SuppressWarnings("unchecked")
public final class ReaderPreferencesMigrationHelper$$Factory implements Factory<ReaderPreferencesMigrationHelper> {
    @Override
    public ReaderPreferencesMigrationHelper createInstance(final Scope scope) {
        return new ReaderPreferencesMigrationHelper();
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
