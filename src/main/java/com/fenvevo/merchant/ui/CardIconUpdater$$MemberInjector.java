/*
 * Fills CardIconUpdater's mImageLoader field with the ImageLoader instance taken from the given
 * Toothpick scope.
 */
package com.fenvevo.merchant.ui;

import toothpick.Scope;
import toothpick.MemberInjector;

public final class CardIconUpdater$$MemberInjector implements MemberInjector<CardIconUpdater> {
  @Override 
  public final void inject(CardIconUpdater target, Scope scope) {
    target.mImageLoader = scope.getInstance(com.nostra13.universalimageloader.core.ImageLoader.class);
  }

}
