/*
 * Payment event carrying signature params for the current transaction. Its id is taken from the
 * OrderModel singleton when the event is built rather than passed in.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Params;

public class SendSignatureEvent extends PaymentEvent {

  private final Params mParams;
  private final String mTransactionId;

  public SendSignatureEvent(Params params, RpcEventProgressHelper.RpcEventHandler handler) {
    super(handler);
    mTransactionId = OrderModel.Instance().getTransactionId();
    mParams = params;
  }

  public Params getParams() {
    return mParams;
  }

  public String getTransactionId() {
    return mTransactionId;
  }
}
