package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** The answer to a login: the merchant's details and the access token for later calls. */
public class rpcEventLogin extends rpcEventGetDetails {

    public rpcEventLogin(JSONObject response) {
        super(response);
    }

    public String getAccessToken() {
        return jsonUtil.getString(mResponse, "result.access_token");
    }
}
