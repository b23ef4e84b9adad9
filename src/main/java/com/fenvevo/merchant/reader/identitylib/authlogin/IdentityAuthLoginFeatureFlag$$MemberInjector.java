/*
 * Fills the injected mRemoteConfiguration field of an IdentityAuthLoginFeatureFlag with the value
 * the given scope returns for RemoteConfiguration.class.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin;

import analytics.RemoteConfiguration;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class IdentityAuthLoginFeatureFlag$$MemberInjector implements MemberInjector<IdentityAuthLoginFeatureFlag> {

  @Override
  public final void inject(IdentityAuthLoginFeatureFlag target, Scope scope) {
    target.mRemoteConfiguration = scope.a(RemoteConfiguration.class);
  }
}
