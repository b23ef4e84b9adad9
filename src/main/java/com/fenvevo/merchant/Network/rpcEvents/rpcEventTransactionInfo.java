package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** An answer about a transaction: the backend's transaction id and its status code. */
public class rpcEventTransactionInfo extends rpcEvent {

    public rpcEventTransactionInfo(JSONObject response) {
        super(response);
    }

    public String getCheckoutTransactionId() {
        return jsonUtil.getString(mResponse, "result.transaction_id");
    }

    public int getCheckoutTransactionIdAsInt() {
        return jsonUtil.getInt(mResponse, "result.transaction_id", -1);
    }

    public TransactionStatus getTransactionStatus() {
        return TransactionStatus.valueOf(jsonUtil.getInt(mResponse, "result.status", TransactionStatus.UNKNOWN.getCode()));
    }
}
