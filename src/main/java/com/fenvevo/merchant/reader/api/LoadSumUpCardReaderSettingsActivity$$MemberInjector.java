/*
 * Looks up IdentityModel in the given toothpick scope and stores it in the activity's only
 * injected field.
 */
package com.fenvevo.merchant.reader.api;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import i9.MemberInjector;

import toothpick.Scope;

@SuppressWarnings("unchecked")
public final class LoadSumUpCardReaderSettingsActivity$$MemberInjector implements MemberInjector<LoadSumUpCardReaderSettingsActivity> {
  @Override public final void inject(LoadSumUpCardReaderSettingsActivity target, Scope scope) {
    target.mIdentityModel = scope.a(IdentityModel.class);
  }
}
