/*
 * Builds LoadSumUpCardReaderSettingsActivity objects for toothpick by calling the no-argument
 * constructor and then running the paired member injector over the new object with the same scope.
 */
package com.fenvevo.merchant.reader.api;

import i9.Factory;
import i9.MemberInjector;

import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class LoadSumUpCardReaderSettingsActivity$$Factory implements Factory<LoadSumUpCardReaderSettingsActivity> {
  private MemberInjector<LoadSumUpCardReaderSettingsActivity> memberInjector = new LoadSumUpCardReaderSettingsActivity$$MemberInjector();

  @Override public final LoadSumUpCardReaderSettingsActivity createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    LoadSumUpCardReaderSettingsActivity loadSumUpCardReaderSettingsActivity = new LoadSumUpCardReaderSettingsActivity();
    memberInjector.inject(loadSumUpCardReaderSettingsActivity, targetScope);
    return loadSumUpCardReaderSettingsActivity;
  }

  /**
   * Both flags are false, so nothing ties the object to a scope or keeps it as a singleton, and
   * each createInstance call returns a new activity.
   */
  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }
}
