package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Asks for the status of the transaction with the app's own transaction id. */
public class rpcActionGetTransactionStatus extends rpcAction {

    private final String mClientTransactionId;

    public rpcActionGetTransactionStatus(String clientTransactionId) {
        super("checkout", "get_transaction_status");
        mClientTransactionId = clientTransactionId;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "client_transaction_id", mClientTransactionId);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventGetTransactionStatus(response);
    }
}
