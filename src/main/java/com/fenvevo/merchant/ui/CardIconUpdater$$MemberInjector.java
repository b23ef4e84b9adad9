package com.fenvevo.merchant.ui;

import toothpick.Scope;
import toothpick.e_2;

public final class CardIconUpdater$$MemberInjector implements e_2<CardIconUpdater> {
  @Override 
  public final void inject(CardIconUpdater target, Scope scope) {
    target.mImageLoader = scope.a(b.d.a.b.e_2.class);
  }

}
