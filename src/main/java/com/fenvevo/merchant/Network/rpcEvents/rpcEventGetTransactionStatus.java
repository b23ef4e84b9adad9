package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/** The status of a transaction, with the screens to show next where the backend gives them. */
public class rpcEventGetTransactionStatus extends rpcEventTransactionInfo {

    public rpcEventGetTransactionStatus(JSONObject response) {
        super(response);
    }

    public boolean hasScreens() {
        JSONObject result = getResultObject();
        return result != null && result.has("screens");
    }
}
