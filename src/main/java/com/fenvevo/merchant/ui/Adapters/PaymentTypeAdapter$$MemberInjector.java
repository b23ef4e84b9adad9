package com.fenvevo.merchant.ui.Adapters;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class PaymentTypeAdapter$$MemberInjector implements MemberInjector<PaymentTypeAdapter> {
  @Override public final void inject(PaymentTypeAdapter target, Scope scope) {
    target.mImageLoader = scope.getInstance(b.d.a.b.ImageLoader.class);
  }
}
