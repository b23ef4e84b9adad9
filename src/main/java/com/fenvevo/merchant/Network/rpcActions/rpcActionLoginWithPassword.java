package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Logs the merchant in with e-mail and password; the answer is an {@link rpcEventLogin}. */
public class rpcActionLoginWithPassword extends rpcAction {

    private final String mUsername;
    private final String mPassword;
    private final boolean mRemember;

    public rpcActionLoginWithPassword(String username, String password, boolean remember) {
        super("auth", "login");
        mUsername = username;
        mPassword = password;
        mRemember = remember;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "username", mUsername);
        jsonUtil.setString(params, "password", mPassword);
        jsonUtil.setBool(params, "remember_me", mRemember);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventLogin(response);
    }
}
