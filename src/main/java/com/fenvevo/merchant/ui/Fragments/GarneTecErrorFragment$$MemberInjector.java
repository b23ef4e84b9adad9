package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class GarneTecErrorFragment$$MemberInjector implements MemberInjector<GarneTecErrorFragment> {

  @Override
  public final void inject(GarneTecErrorFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
