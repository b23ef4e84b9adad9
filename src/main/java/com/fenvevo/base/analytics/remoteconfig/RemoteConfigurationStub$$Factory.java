/*
 * Toothpick factory that builds RemoteConfigurationStub with no dependencies and declares no scope
 * annotations, so getTargetScope hands back the requesting scope unchanged and the instance is
 * created there.
 */
package com.fenvevo.base.analytics.remoteconfig;

import toothpick.Factory;

import toothpick.Scope;

public final class RemoteConfigurationStub$$Factory implements Factory<RemoteConfigurationStub> {
  @Override
  public final RemoteConfigurationStub createInstance(Scope scope) {
    return new RemoteConfigurationStub();
  }

  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }
}
