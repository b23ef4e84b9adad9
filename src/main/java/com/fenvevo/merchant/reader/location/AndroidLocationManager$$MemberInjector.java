/*
 * Fills the RemoteConfiguration field of an already-constructed AndroidLocationManager with the
 * object the given scope returns for that class.
 */
package com.fenvevo.merchant.reader.location;

import c3.RemoteConfiguration;

import i9.MemberInjector;

import toothpick.Scope;

public final class AndroidLocationManager$$MemberInjector implements MemberInjector<AndroidLocationManager> {
    @Override public void inject(AndroidLocationManager target, Scope scope) {
        target.mRemoteConfiguration = scope.a(RemoteConfiguration.class);
    }
}
