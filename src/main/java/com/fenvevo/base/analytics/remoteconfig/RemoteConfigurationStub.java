/*
 * RemoteConfiguration that keeps no notifier and does nothing on fetch. Every lookup answers as if
 * no remote value exists: null for strings, doubles, longs and feature configurations, and false
 * for booleans.
 */
package com.fenvevo.base.analytics.remoteconfig;

import c3.RemoteConfiguration;

import d3.RemoteFeatureConfiguration;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteConfigurationStub implements RemoteConfiguration {

    /**
     * Package-private, so only code in this package, such as its generated factory, can construct
     * it.
     */
    @Inject
    RemoteConfigurationStub() {
    }

    @Override
    public void setNotifier(@Nullable Notifier notifier) {
        // empty stub
    }

    /**
     * Null even after setNotifier, because the setter stores nothing.
     */
    @Override
    @Nullable
    public Notifier getNotifier() {
        return null;
    }

    @Override
    public void fetch(long cacheExpiration) {
        // empty stub
    }

    @Override
    @Nullable
    public String stringForIdentifier(@NotNull String identifier) {
        return null;
    }

    @Override
    @Nullable
    public Double doubleForIdentifier(@NotNull String identifier) {
        return null;
    }

    @Override
    @Nullable
    public Long longForIdentifier(@NotNull String identifier) {
        return null;
    }

    @Override
    public boolean boolForIdentifier(@NotNull String identifier) {
        return false;
    }

    @Nullable
    @Override
    public RemoteFeatureConfiguration remoteFeatureConfigurationForIdentifier(@NotNull String identifier) {
        return null;
    }
}
