package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;

import java.util.Map;

/** The card application the customer chose, sent back with the params of the screen's directive. */
public class SendAppSelectionEvent extends PaymentEvent {

  private final String mTransactionId;
  private final Directive mDirective;

  public SendAppSelectionEvent(Directive directive, RpcEventProgressHelper.RpcEventHandler handler) {
    super(handler);
    this.mTransactionId = OrderModel.Instance().getTransactionId();
    this.mDirective = directive;
  }

  public String getTransactionId() {
    return mTransactionId;
  }

  public Map<String, Object> getReaderParams() {
    return mDirective.getParams();
  }
}
