package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCancelCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Cancels the checkout of the transaction with the backend's id. */
public class rpcActionCancelCheckout extends rpcAction {

    private final int mTransactionId;

    public rpcActionCancelCheckout(int transactionId) {
        super("checkout", "cancel_checkout");
        mTransactionId = transactionId;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setInt(params, "transaction_id", mTransactionId);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventCancelCheckout(response);
    }
}
