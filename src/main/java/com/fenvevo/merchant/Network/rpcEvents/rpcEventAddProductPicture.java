package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcProduct;

import org.json.JSONObject;

/** The answer to uploading a product's picture. */
public class rpcEventAddProductPicture extends rpcEvent {

    public rpcEventAddProductPicture(JSONObject response) {
        super(response);
    }

    /** The product the backend answered with. */
    public kcProduct getSelf() {
        kcProduct self = new kcProduct();
        self.fromJson(getResultObject());
        return self;
    }
}
