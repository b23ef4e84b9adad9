package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

public class SendRequestReceiptEvent extends DynamicCheckoutEvent {

  private final Params mParams;

  public SendRequestReceiptEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, Params params) {
    super(directive, handler);
    this.mParams = params;
  }

  public Params getParams() {
    return mParams;
  }
}
