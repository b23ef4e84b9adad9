/*
 * Toothpick factory that builds CrashlyticsHelper without dependencies and reports no scope
 * annotations, so getTargetScope returns the requesting scope and the instance is created there.
 */
package com.fenvevo.base.analytics.reporting;

import toothpick.Factory;

import toothpick.Scope;

public final class CrashlyticsHelper$$Factory implements Factory<CrashlyticsHelper> {
  @Override
  public final CrashlyticsHelper createInstance(Scope scope) {
    return new CrashlyticsHelper();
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
