package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Models.kcProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Creates a catalogue product on the given shelf. */
public class rpcActionCreateProduct extends rpcAction {

    private final int mShelfId;
    private final kcProduct mProduct;

    public rpcActionCreateProduct(int shelfId, kcProduct product) {
        super("catalogue", "create_product");
        mShelfId = shelfId;
        mProduct = product;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = mProduct.toJson();
        params.remove("id");
        jsonUtil.setInt(params, "shelf_id", mShelfId);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventCreateProduct(response);
    }
}
