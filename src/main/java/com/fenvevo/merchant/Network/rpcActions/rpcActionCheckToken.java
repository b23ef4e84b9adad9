package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Asks the backend whether the logged-in merchant's access token is still valid. */
public class rpcActionCheckToken extends rpcAction {

    public rpcActionCheckToken() {
        super("auth", "check_token");
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "access_token", CoreState.Instance().get(UserModel.class).getAccessToken());
        return params;
    }
}
