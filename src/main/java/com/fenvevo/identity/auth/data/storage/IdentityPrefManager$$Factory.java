/*
 * Toothpick factory that looks up a Context in the requesting scope and passes it to
 * IdentityPrefManager. It has no scope annotations, so getTargetScope returns the scope it was
 * given.
 */
package com.fenvevo.identity.auth.data.storage;

import android.content.Context;

import toothpick.Factory;

import toothpick.Scope;

public final class IdentityPrefManager$$Factory implements Factory<IdentityPrefManager> {
  @Override
  public final IdentityPrefManager createInstance(Scope scope) {
    Context context = getTargetScope(scope).getInstance(Context.class);
    return new IdentityPrefManager(context);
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
