/*
 * Builds AndroidLocationManager instances for the toothpick scope it is given. It takes an
 * android.location.LocationManager from that scope and passes it to the constructor, then runs the
 * member injector, so field injection always happens after construction. The target scope is the
 * caller's own scope, and both annotation flags report false.
 */
package com.fenvevo.merchant.reader.location;

import i9.InstanceFactory;
import i9.MemberInjector;

import toothpick.Scope;

public final class AndroidLocationManager$$Factory implements InstanceFactory<AndroidLocationManager> {
    private MemberInjector<AndroidLocationManager> memberInjector = new AndroidLocationManager$$MemberInjector();

    @Override public AndroidLocationManager createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        android.location.LocationManager param1 = targetScope.a(android.location.LocationManager.class);
        AndroidLocationManager androidLocationManager = new AndroidLocationManager(param1);
        // Runs after the constructor returns, so mRemoteConfiguration is still unset while the
        // constructor body executes.
        memberInjector.inject(androidLocationManager, targetScope);
        return androidLocationManager;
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
