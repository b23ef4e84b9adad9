/*
 * Fills PaymentSettingAdapter's package-visible mImageLoader field with the ImageLoader instance
 * that the given Toothpick scope provides.
 */
package com.fenvevo.merchant.ui.Adapters;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PaymentSettingAdapter$$MemberInjector implements MemberInjector<PaymentSettingAdapter> {
  @Override public final void inject(PaymentSettingAdapter target, Scope scope) {
    target.mImageLoader = scope.getInstance(com.nostra13.universalimageloader.core.ImageLoader.class);
  }
}
