package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Tells the backend the outcome the app saw for a transaction (its status code). */
public class rpcActionConfirmCheckout extends rpcAction {

    private final int mTransactionId;
    private final TransactionStatus mStatus;

    public rpcActionConfirmCheckout(int transactionId, TransactionStatus status) {
        super("checkout", "confirm_checkout");
        mTransactionId = transactionId;
        mStatus = status;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setInt(params, "transaction_id", mTransactionId);
        jsonUtil.setInt(params, "status", mStatus.getCode());
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventCheckout(response);
    }
}
