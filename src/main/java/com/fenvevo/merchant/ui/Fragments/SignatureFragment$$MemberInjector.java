/*
 * Fills SignatureFragment's five @Inject fields from a toothpick Scope, looking up each one
 * through scope.a using the field's declared class, including the b.d.a.b.e_2 instance stored in
 * mImageLoader.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.Scope;
import toothpick.e_2;

public final class SignatureFragment$$MemberInjector implements e_2<SignatureFragment> {

  @Override public final void inject(SignatureFragment target, Scope scope) {
    target.mReaderLibManager = scope.a(ReaderLibManager.class);
    target.mImageLoader = scope.a(b.d.a.b.e_2.class);
    target.mAdyenLibManager = scope.a(AdyenLibManager.class);
    target.mTracker = scope.a(EventTracker.class);
    target.mUserModel = scope.a(UserModel.class);
  }
}
