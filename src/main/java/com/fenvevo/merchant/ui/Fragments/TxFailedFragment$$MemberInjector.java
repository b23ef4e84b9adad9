/*
 * Field injector for TxFailedFragment: it takes the image loader and the user model from the given
 * Toothpick scope and assigns them to the fragment's fields.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import toothpick.Scope;
import toothpick.MemberInjector;

public final class TxFailedFragment$$MemberInjector implements MemberInjector<TxFailedFragment> {

  @Override
  public final void inject(TxFailedFragment target, Scope scope) {
    target.mImageLoader = scope.getInstance(com.nostra13.universalimageloader.core.ImageLoader.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
