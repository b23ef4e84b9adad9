package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendGetTransactionStatusRequest extends DynamicCheckoutEvent {

  public SendGetTransactionStatusRequest(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
    super(directive, handler);
  }
}
