package com.fenvevo.merchant.reader.ui.fragments;

import com.fenvevo.merchant.reader.controllers.PaymentController;

import i9.MemberInjector;

import toothpick.Scope;

public final class ManualEntryFragment$$MemberInjector implements MemberInjector<ManualEntryFragment> {

  private MemberInjector superMemberInjector = new CardReaderPaymentFragment$$MemberInjector();

  @Override
  public final void inject(ManualEntryFragment target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.mPaymentController = (PaymentController) scope.getInstance(PaymentController.class);
  }
}
