package com.fenvevo.merchant.location;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("all")
public final class LocationManagerImpl$$Factory implements Factory<LocationManagerImpl> {

    @Override
    public final LocationManagerImpl createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        android.location.LocationManager locationManager = targetScope.getInstance(android.location.LocationManager.class);
        LocationManagerImpl locationManagerImpl = new LocationManagerImpl(locationManager);
        return locationManagerImpl;
    }

    @Override
    public final boolean hasScopeAnnotation() {
        return false;
    }

    @Override
    public final boolean hasProvidesSingletonInScopeAnnotation() {
        return false;
    }

    @Override
    public final Scope getTargetScope(Scope scope) {
        return scope;
    }

}
