/*
 * Toothpick injector that fills CardIconUpdater's mImageLoader field with the ImageLoader instance
 * from the given scope.
 */
package com.fenvevo.merchant.reader.ui;

import imageloader.ImageLoader;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class CardIconUpdater$$MemberInjector implements MemberInjector<CardIconUpdater> {

    @Override
    public final void inject(CardIconUpdater target, Scope scope) {

        target.mImageLoader = scope.getInstance(ImageLoader.class);
    }
}
