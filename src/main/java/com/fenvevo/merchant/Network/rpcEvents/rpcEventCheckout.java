package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** The answer to a checkout: the transaction, and the checkout data for the transaction gateway. */
public class rpcEventCheckout extends rpcEventTransactionInfo {

    public rpcEventCheckout(JSONObject response) {
        super(response);
    }

    /** The result's "checkout" object (app, id, public key), or null without one. */
    public CheckoutResponseData getCheckoutResponseData() {
        String checkout = jsonUtil.getString(mResponse, "result.checkout");
        if (checkout == null) {
            return null;
        }
        try {
            return JsonHelperFactory.getParser().parseModel(checkout, CheckoutResponseData.class);
        } catch (JsonParsingException e) {
            Log.e("Cannot read the checkout data", e);
            return null;
        }
    }
}
