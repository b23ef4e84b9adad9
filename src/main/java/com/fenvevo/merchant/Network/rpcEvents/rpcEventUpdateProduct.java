package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcProduct;

import org.json.JSONObject;

/** The answer to saving a product. */
public class rpcEventUpdateProduct extends rpcEvent {

    public rpcEventUpdateProduct(JSONObject response) {
        super(response);
    }

    /** The product the backend answered with. */
    public kcProduct getSelf() {
        kcProduct self = new kcProduct();
        self.fromJson(getResultObject());
        return self;
    }
}
