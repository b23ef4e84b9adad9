package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import toothpick.Scope;
import toothpick.e_2;

/**
 * Injects the dependencies of ReadCardFragment from a scope.
 */
public final class ReadCardFragment$$MemberInjector implements e_2<ReadCardFragment> {

    @Override
    public final void inject(ReadCardFragment target, Scope scope) {
        target.mTracker = scope.a(EventTracker.class);
        target.mImageLoader = scope.a(b.d.a.b.e_2.class);
        target.mUserModel = scope.a(UserModel.class);
    }
}
