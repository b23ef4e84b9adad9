/*
 * Creates PermissionUtils for a toothpick scope by calling the empty constructor and then having
 * PermissionUtils$$MemberInjector fill the injected fields from that same scope. No scope or
 * singleton annotation is reported, so each request yields a new instance.
 */
package com.fenvevo.merchant.reader.util;

import injection.FieldInjector;
import injection.InstanceFactory;

import toothpick.Scope;

public final class PermissionUtils$$Factory implements InstanceFactory<PermissionUtils> {
  private FieldInjector<PermissionUtils> memberInjector;

  public PermissionUtils$$Factory() {
    this.memberInjector = new PermissionUtils$$MemberInjector();
  }

  @Override public PermissionUtils createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    PermissionUtils permissionUtils = new PermissionUtils();
    // Injection runs before the instance is returned, so callers never see the fields unset.
    memberInjector.inject(permissionUtils, targetScope);
    return permissionUtils;
  }

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override public boolean hasScopeAnnotation() {
    return false;
  }
}
