/*
 * Fills the RemoteConfiguration and LocationServicesHealthTracker fields of a constructed
 * GoogleLocationServicesManager, taking each one from the given scope by its class.
 */
package com.fenvevo.merchant.reader.location;

import c3.RemoteConfiguration;

import i9.MemberInjector;

import toothpick.Scope;

public final class GoogleLocationServicesManager$$MemberInjector implements MemberInjector<GoogleLocationServicesManager> {
    @Override public void inject(GoogleLocationServicesManager target, Scope scope) {
        target.mRemoteConfiguration = scope.a(RemoteConfiguration.class);
        target.mLocationServicesHealthTracker = scope.a(LocationServicesHealthTracker.class);
    }
}
