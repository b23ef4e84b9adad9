/*
 * Sets the two package-private injected fields of PermissionUtils by looking each type up with
 * scope.a. The fields are written directly, so they must stay visible to this package.
 */
package com.fenvevo.merchant.reader.util;

import com.fenvevo.merchant.reader.helpers.PermissionDialogHelper;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;

import injection.FieldInjector;

import toothpick.Scope;

public final class PermissionUtils$$MemberInjector implements FieldInjector<PermissionUtils> {
  @Override public void inject(PermissionUtils target, Scope scope) {
    target.mPermissionDialogHelper = scope.a(PermissionDialogHelper.class);
    target.mIdentityAuthLoginFeatureFlag = scope.a(IdentityAuthLoginFeatureFlag.class);
  }
}
