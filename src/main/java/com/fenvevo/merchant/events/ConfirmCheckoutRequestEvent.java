/*
 * Dynamic checkout event confirming a transaction with the given numeric id and status. It passes
 * a null directive to the parent, so getDirective returns null unless setDirective is called
 * later.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

public class ConfirmCheckoutRequestEvent extends DynamicCheckoutEvent {

  private final TransactionStatus mStatus;
  private final int mTransactionId;

  public ConfirmCheckoutRequestEvent(int transactionId, TransactionStatus status, RpcEventProgressHelper.RpcEventHandler handler) {
    super(null, handler);
    mTransactionId = transactionId;
    mStatus = status;
  }

  public TransactionStatus getStatus() {
    return mStatus;
  }

  public int getTransactionId() {
    return mTransactionId;
  }
}
