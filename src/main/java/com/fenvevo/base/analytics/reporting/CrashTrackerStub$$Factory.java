/*
 * Toothpick factory that builds CrashTrackerStub with its no-argument constructor and declares no
 * scope annotations, so it resolves in the requesting scope and leaves singleton handling to the
 * module binding.
 */
package com.fenvevo.base.analytics.reporting;

import toothpick.Factory;

import toothpick.Scope;

public final class CrashTrackerStub$$Factory implements Factory<CrashTrackerStub> {
  @Override
  public final CrashTrackerStub createInstance(Scope scope) {
    return new CrashTrackerStub();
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
