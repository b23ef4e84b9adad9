package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;

import org.json.JSONObject;

/** Saves a catalogue product. */
public class rpcActionUpdateProduct extends rpcAction {

    private final kcProduct mProduct;

    public rpcActionUpdateProduct(kcProduct product) {
        super("catalogue", "update_product");
        mProduct = product;
    }

    @Override
    public JSONObject jsonObject() {
        return mProduct.toJson();
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventUpdateProduct(response);
    }
}
