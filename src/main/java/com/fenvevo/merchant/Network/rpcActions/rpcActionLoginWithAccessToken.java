package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Logs the merchant in with an access token; the answer is an {@link rpcEventLogin}. */
public class rpcActionLoginWithAccessToken extends rpcAction {

    private final String mAccessToken;

    public rpcActionLoginWithAccessToken(String accessToken) {
        super("auth", "login");
        mAccessToken = accessToken;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "access_token", mAccessToken);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventLogin(response);
    }
}
