package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.tracking.EventTracker;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class EmvCardReaderController$$MemberInjector implements MemberInjector<EmvCardReaderController> {

  @Override
  public final void inject(EmvCardReaderController target, Scope scope) {
    target.mTracker = scope.getInstance(EventTracker.class);
    target.mReaderQualityIndicatorEventHandler = scope.getInstance(ReaderQualityIndicatorEventHandler.class);
  }
}
