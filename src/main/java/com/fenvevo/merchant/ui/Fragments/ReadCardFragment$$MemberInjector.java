/*
 * Assigns ReadCardFragment its event tracker, image loader and user model by asking the scope for
 * one instance of each type; the fields are set directly, so they must not be private.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.Scope;
import toothpick.MemberInjector;

/**
 * Injects the dependencies of ReadCardFragment from a scope.
 */
public final class ReadCardFragment$$MemberInjector implements MemberInjector<ReadCardFragment> {

    @Override
    public final void inject(ReadCardFragment target, Scope scope) {
        target.mTracker = scope.getInstance(EventTracker.class);
        target.mImageLoader = scope.getInstance(com.nostra13.universalimageloader.core.ImageLoader.class);
        target.mUserModel = scope.getInstance(UserModel.class);
    }
}
