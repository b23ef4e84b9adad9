package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

public class SendTxGwAdyenStartRequestEvent extends TxGwCheckoutDataEvent {

  public SendTxGwAdyenStartRequestEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData data) {
    super(directive, handler, data);
  }
}
