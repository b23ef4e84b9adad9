/*
 * Builds IdentityAuthLoginFeatureFlag instances: createInstance resolves the target scope, calls
 * the no-argument constructor, and then has IdentityAuthLoginFeatureFlag$$MemberInjector fill the
 * injected field from that same scope.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class IdentityAuthLoginFeatureFlag$$Factory implements Factory<IdentityAuthLoginFeatureFlag> {

  private MemberInjector<IdentityAuthLoginFeatureFlag> memberInjector = new IdentityAuthLoginFeatureFlag$$MemberInjector();

  @Override
  public final IdentityAuthLoginFeatureFlag createInstance(Scope scope) {
    // getTargetScope returns its argument unchanged, so injection uses the caller's own scope.
    scope = getTargetScope(scope);
    IdentityAuthLoginFeatureFlag identityAuthLoginFeatureFlag = new IdentityAuthLoginFeatureFlag();
    memberInjector.inject(identityAuthLoginFeatureFlag, scope);
    return identityAuthLoginFeatureFlag;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * Both flags are false, so the factory declares neither a scope annotation nor a
   * singleton-in-scope provision.
   */
  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }
}
