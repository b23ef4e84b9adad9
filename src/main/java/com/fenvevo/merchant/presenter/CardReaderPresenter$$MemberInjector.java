package com.fenvevo.merchant.presenter;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.tracking.EventTracker;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class CardReaderPresenter$$MemberInjector implements MemberInjector<CardReaderPresenter> {

  @Override
  public final void inject(CardReaderPresenter target, Scope scope) {
    target.mReaderLibManager = scope.getInstance(ReaderLibManager.class);
    target.mEmvCardReaderController = scope.getInstance(EmvCardReaderController.class);
    target.mBluetoothHelper = scope.getInstance(BluetoothHelper.class);
    target.mReaderQualityIndicatorEventHandler = scope.getInstance(ReaderQualityIndicatorEventHandler.class);
    target.mTracker = scope.getInstance(EventTracker.class);
  }
}
