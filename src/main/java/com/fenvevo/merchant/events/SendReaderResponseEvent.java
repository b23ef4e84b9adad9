/*
 * Payment event sending either a processing result or a list of reader responses for the current
 * transaction. Both public constructors go through the package-private handler constructor, which
 * reads the transaction id from the OrderModel singleton. Each then sets exactly one payload and
 * leaves the other null.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

public class SendReaderResponseEvent extends PaymentEvent {
  private final String mTransactionId;
  private List<ReaderResponse> mReaderResponses;
  private Integer mProcessingResult;

  /**
   * Package-private, so outside the package an event can only be made through the two payload
   * constructors.
   */
  SendReaderResponseEvent(RpcEventProgressHelper.RpcEventHandler handler) {
    super(handler);
    this.mTransactionId = OrderModel.Instance().getTransactionId();
  }

  public SendReaderResponseEvent(Integer processingResult, RpcEventProgressHelper.RpcEventHandler handler) {
    this(handler);
    this.mProcessingResult = processingResult;
    this.mReaderResponses = null;
  }

  public SendReaderResponseEvent(List<ReaderResponse> readerResponses, RpcEventProgressHelper.RpcEventHandler handler) {
    this(handler);
    this.mProcessingResult = null;
    this.mReaderResponses = readerResponses;
  }

  public Integer getProcessingResult() {
    return mProcessingResult;
  }

  public List<ReaderResponse> getReaderResponses() {
    return mReaderResponses;
  }

  public String getTransactionId() {
    return mTransactionId;
  }

  /**
   * Prints the processing result under the label mResponse.
   */
  @Override
  public String toString() {
    return "SendReaderResponseEvent{" +
        "mTransactionId='" + mTransactionId + '\'' +
        ", mReaderResponses=" + mReaderResponses +
        ", mResponse=" + mProcessingResult +
        '}';
  }
}
