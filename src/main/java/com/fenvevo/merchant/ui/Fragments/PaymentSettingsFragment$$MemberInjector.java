package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.StoneLibManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PaymentSettingsFragment$$MemberInjector implements MemberInjector<PaymentSettingsFragment> {

  @Override
  public final void inject(PaymentSettingsFragment target, Scope scope) {
    target.mUserModel = scope.getInstance(UserModel.class);
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mStoneLibManager = scope.getInstance(StoneLibManager.class);
    target.mAdyenLibManager = scope.getInstance(AdyenLibManager.class);
  }
}
