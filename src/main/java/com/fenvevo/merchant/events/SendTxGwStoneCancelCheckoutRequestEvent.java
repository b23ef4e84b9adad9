package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendTxGwStoneCancelCheckoutRequestEvent extends DynamicCheckoutEvent {

  public SendTxGwStoneCancelCheckoutRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
    super(directive, handler);
  }
}
