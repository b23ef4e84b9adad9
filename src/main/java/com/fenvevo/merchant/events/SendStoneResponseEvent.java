package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

import org.json.JSONObject;

/** The answer of the Stone payment library to a card payment, for PaymentController to pass on to the gateway. */
public class SendStoneResponseEvent extends PaymentEvent {

  private final String mTransactionId;
  private final JSONObject mResponse;

  public SendStoneResponseEvent(String transactionId, JSONObject response, RpcEventProgressHelper.RpcEventHandler handler) {
    super(handler);
    this.mTransactionId = transactionId;
    this.mResponse = response;
  }

  public String getTransactionId() {
    return mTransactionId;
  }

  public JSONObject getResponse() {
    return mResponse;
  }
}
