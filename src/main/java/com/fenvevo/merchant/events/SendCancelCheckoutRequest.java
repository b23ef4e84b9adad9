package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendCancelCheckoutRequest extends DynamicCheckoutEvent {

  public SendCancelCheckoutRequest(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
    super(directive, handler);
  }
}
