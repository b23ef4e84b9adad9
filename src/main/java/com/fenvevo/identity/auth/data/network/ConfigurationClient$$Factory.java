package com.fenvevo.identity.auth.data.network;

import toothpick.Factory;

import toothpick.Scope;

public final class ConfigurationClient$$Factory implements Factory<ConfigurationClient> {
  @Override
  public final ConfigurationClient createInstance(Scope scope) {
    return new ConfigurationClient();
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
