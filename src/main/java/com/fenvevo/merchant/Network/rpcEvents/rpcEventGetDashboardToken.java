package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** The one-time token that opens the merchant's dashboard. */
public class rpcEventGetDashboardToken extends rpcEvent {

    public rpcEventGetDashboardToken(JSONObject response) {
        super(response);
    }

    public String getToken() {
        return jsonUtil.getString(mResponse, "result.token");
    }
}
