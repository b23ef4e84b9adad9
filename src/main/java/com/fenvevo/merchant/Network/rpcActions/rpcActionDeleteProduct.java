package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Deletes a catalogue product. */
public class rpcActionDeleteProduct extends rpcAction {

    private final kcProduct mProduct;

    public rpcActionDeleteProduct(kcProduct product) {
        super("catalogue", "delete_product");
        mProduct = product;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setInt(params, "id", mProduct.getId());
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventDeleteProduct(response);
    }
}
