/*
 * Payment event requesting cancellation of the current payment, with a reason and, optionally,
 * reader responses. The transaction id is not passed in. It is read from the OrderModel singleton
 * when the event is built, so the event keeps the id that was current at construction.
 */
package com.fenvevo.merchant.events;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class SendCancelPaymentEvent extends PaymentEvent {
  private final String mTransactionId;
  private final EmvCancelReason mReason;
  private final List<ReaderResponse> mReaderResponses;

  /**
   * Leaves the reader responses null.
   */
  public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler) {
    this(reason, handler, null);
  }

  /**
   * readerResponses may be null and is stored as given.
   */
  public SendCancelPaymentEvent(EmvCancelReason reason, RpcEventProgressHelper.RpcEventHandler handler, @Nullable List<ReaderResponse> readerResponses) {
    super(handler);
    this.mTransactionId = OrderModel.Instance().getTransactionId();
    this.mReason = reason;
    this.mReaderResponses = readerResponses;
  }

  public List<ReaderResponse> getReaderResponses() {
    return mReaderResponses;
  }

  public EmvCancelReason getReason() {
    return mReason;
  }

  public String getTransactionId() {
    return mTransactionId;
  }

  @Override
  public String toString() {
    return "SendCancelPaymentEvent{" +
        "mTransactionId='" + mTransactionId + '\'' +
        ", mReason=" + mReason +
        ", mReaderResponses=" + mReaderResponses +
        '}';
  }
}
