/*
 * Fills SignatureFragment's five @Inject fields from a toothpick Scope, looking up each one
 * through scope.getInstance using the field's declared class, including the ImageLoader instance stored in
 * mImageLoader.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.Scope;
import toothpick.MemberInjector;

public final class SignatureFragment$$MemberInjector implements MemberInjector<SignatureFragment> {

  @Override public final void inject(SignatureFragment target, Scope scope) {
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mImageLoader = scope.getInstance(com.nostra13.universalimageloader.core.ImageLoader.class);
    target.mAdyenLibManager = scope.getInstance(AdyenLibManager.class);
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mUserModel = scope.getInstance(UserModel.class);
  }
}
