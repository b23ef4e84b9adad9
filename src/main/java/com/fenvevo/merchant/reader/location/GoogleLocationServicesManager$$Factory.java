/*
 * Builds GoogleLocationServicesManager instances from the toothpick scope it is given. It takes a
 * SettingsClient and a FusedLocationProviderClient from that scope and passes them to the
 * constructor in that order. It then runs the member injector, so the injected fields are filled
 * only after construction. The target scope is simply the scope passed in, and both annotation
 * flags report false.
 */
package com.fenvevo.merchant.reader.location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.SettingsClient;

import i9.InstanceFactory;
import i9.MemberInjector;

import toothpick.Scope;

public final class GoogleLocationServicesManager$$Factory implements InstanceFactory<GoogleLocationServicesManager> {
    private MemberInjector<GoogleLocationServicesManager> memberInjector = new GoogleLocationServicesManager$$MemberInjector();

    @Override public GoogleLocationServicesManager createInstance(Scope scope) {
        Scope targetScope = getTargetScope(scope);
        SettingsClient param1 = targetScope.a(SettingsClient.class);
        FusedLocationProviderClient param2 = targetScope.a(FusedLocationProviderClient.class);
        GoogleLocationServicesManager googleLocationServicesManager = new GoogleLocationServicesManager(param1, param2);
        memberInjector.inject(googleLocationServicesManager, targetScope);
        return googleLocationServicesManager;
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
