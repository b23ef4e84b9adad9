/*
 * Builds LocationServicesHealthTracker instances by taking an AnalyticsTracker from the given
 * scope and passing it to the constructor. There is no member injector, so nothing runs after
 * construction, and both annotation flags report false.
 */
package com.fenvevo.merchant.reader.location;

import c3.AnalyticsTracker;

import i9.InstanceFactory;

import toothpick.Scope;

public final class LocationServicesHealthTracker$$Factory implements InstanceFactory<LocationServicesHealthTracker> {
    @Override public LocationServicesHealthTracker createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        AnalyticsTracker param1 = targetScope.a(AnalyticsTracker.class);
        return new LocationServicesHealthTracker(param1);
    }

    @Override public Scope getTargetScope(Scope scope) {
        return scope;
    }

    @Override public boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override public boolean hasScopeAnnotation() {
        return false;
    }
}
