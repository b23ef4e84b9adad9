package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDashboardToken;

import org.json.JSONObject;

/** Asks for a one-time token that opens the merchant's dashboard. */
public class rpcActionGetDashboardToken extends rpcAction {

    public rpcActionGetDashboardToken() {
        super("dashboard", "get_token");
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventGetDashboardToken(response);
    }
}
