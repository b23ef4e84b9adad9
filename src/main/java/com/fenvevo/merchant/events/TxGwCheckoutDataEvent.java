package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

/** A checkout step to the transaction gateway that carries the backend's checkout data. */
public abstract class TxGwCheckoutDataEvent extends DynamicCheckoutEvent {

  private final CheckoutResponseData mCheckoutResponseData;

  public TxGwCheckoutDataEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler, CheckoutResponseData data) {
    super(directive, handler);
    this.mCheckoutResponseData = data;
  }

  public CheckoutResponseData getCheckoutResponseData() {
    return mCheckoutResponseData;
  }
}
