package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Pays a checkout with a typed card number, encrypted with the checkout's public key. */
public class rpcActionManualEntryCheckout extends rpcAction {

    private final String mEncryptedPan;
    private final CheckoutResponseData mCheckoutData;

    public rpcActionManualEntryCheckout(String encryptedPan, CheckoutResponseData checkoutData) {
        super("payment", "manual_entry");
        mEncryptedPan = encryptedPan;
        mCheckoutData = checkoutData;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "checkout_id", mCheckoutData.getId());
        jsonUtil.setString(params, "encrypted_pan", mEncryptedPan);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventCheckout(response);
    }
}
