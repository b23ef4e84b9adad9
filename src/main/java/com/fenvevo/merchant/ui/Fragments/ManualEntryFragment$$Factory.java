/*
 * Toothpick factory that creates ManualEntryFragment with its no-argument constructor and then
 * injects its members from the given scope. Neither a scope nor a singleton annotation applies, so
 * each createInstance call yields a new fragment and uses the scope passed in as it is.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;

import toothpick.Scope;

public final class ManualEntryFragment$$Factory implements Factory<ManualEntryFragment> {

  private MemberInjector<ManualEntryFragment> memberInjector = new ManualEntryFragment$$MemberInjector();

  @Override
  public final ManualEntryFragment createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    ManualEntryFragment fragment = new ManualEntryFragment();
    memberInjector.inject(fragment, targetScope);
    return fragment;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }
}
