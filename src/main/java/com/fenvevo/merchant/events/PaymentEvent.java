package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

/** A request of the card payment flow to the transaction gateway; PaymentController sends it. */
public abstract class PaymentEvent {

  private final RpcEventProgressHelper.RpcEventHandler mHandler;

  public PaymentEvent(RpcEventProgressHelper.RpcEventHandler handler) {
    this.mHandler = handler;
  }

  public final RpcEventProgressHelper.RpcEventHandler getHandler() {
    return mHandler;
  }
}
