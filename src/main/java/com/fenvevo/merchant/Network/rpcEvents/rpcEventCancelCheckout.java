package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/** The answer to cancelling a checkout. */
public class rpcEventCancelCheckout extends rpcEventTransactionInfo {

    public rpcEventCancelCheckout(JSONObject response) {
        super(response);
    }
}
