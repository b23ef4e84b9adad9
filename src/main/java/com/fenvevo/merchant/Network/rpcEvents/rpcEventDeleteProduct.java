package com.fenvevo.merchant.Network.rpcEvents;

import org.json.JSONObject;

/** The answer to deleting a product. */
public class rpcEventDeleteProduct extends rpcEvent {

    public rpcEventDeleteProduct(JSONObject response) {
        super(response);
    }
}
