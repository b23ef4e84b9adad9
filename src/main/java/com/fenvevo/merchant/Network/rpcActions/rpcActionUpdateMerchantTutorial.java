package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.serverdriven.model.Params;

import org.json.JSONObject;

/** Sends what the merchant chose on a tutorial screen (the screen's params). */
public class rpcActionUpdateMerchantTutorial extends rpcAction {

    private final Params mParams;

    public rpcActionUpdateMerchantTutorial(Params params) {
        super("checkout", "merchant_tutorial_update");
        mParams = params;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        putParams(params, mParams);
        return params;
    }
}
