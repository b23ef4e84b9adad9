/*
 * Fills the fragment's mPaymentController from the given Toothpick scope, looking it up by the
 * PaymentController class.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.controllers.PaymentController;

import toothpick.MemberInjector;

import toothpick.Scope;

public final class ManualEntryFragment$$MemberInjector implements MemberInjector<ManualEntryFragment> {

  @Override
  public final void inject(ManualEntryFragment target, Scope scope) {
    target.mPaymentController = (PaymentController) scope.getInstance(PaymentController.class);
  }
}
