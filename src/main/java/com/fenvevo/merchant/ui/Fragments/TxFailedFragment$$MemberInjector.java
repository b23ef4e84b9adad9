package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.Scope;
import toothpick.e_2;

public final class TxFailedFragment$$MemberInjector implements e_2<TxFailedFragment> {

  @Override
  public final void inject(TxFailedFragment target, Scope scope) {
    target.mImageLoader = scope.a(b.d.a.b.e_2.class);
    target.mUserModel = scope.a(UserModel.class);
  }
}
