package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails;

import org.json.JSONObject;

/** Fetches the merchant's catalogue: the shelves with their products. */
public class rpcActionGetShelfDetails extends rpcAction {

    public rpcActionGetShelfDetails() {
        super("catalogue", "get_shelves");
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventGetShelfDetails(response);
    }
}
