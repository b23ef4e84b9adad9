/*
 * Toothpick factory that builds AnalyticsTrackerStub with no dependencies and declares no scope
 * annotations, so the instance is created in the scope that asks for it.
 */
package com.fenvevo.base.analytics.tracking;

import toothpick.Factory;

import toothpick.Scope;

public final class AnalyticsTrackerStub$$Factory implements Factory<AnalyticsTrackerStub> {
  @Override
  public final AnalyticsTrackerStub createInstance(Scope scope) {
    return new AnalyticsTrackerStub();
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
