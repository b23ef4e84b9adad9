package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/**
 * Asks the backend for the screens of a checkout of the current order; the answer's result is
 * the server-driven flow (screens, total, readers) that CheckoutAPIDrivenPageActivity shows.
 */
public class rpcActionCheckoutFlow extends rpcAction {

    public rpcActionCheckoutFlow() {
        super("checkout", "checkout_flow");
    }

    @Override
    public JSONObject jsonObject() {
        OrderModel order = OrderModel.Instance();
        JSONObject params = new JSONObject();
        jsonUtil.setObject(params, "custom_items", order.getJsonCustomItems());
        jsonUtil.setObject(params, "price_ids", order.getJsonPriceIds());
        jsonUtil.setString(params, "currency", order.getCurrency());
        jsonUtil.setString(params, "affiliate_key", CoreState.Instance().get(UserModel.class).getAffiliateKey());
        jsonUtil.setString(params, "access_token", CoreState.Instance().get(UserModel.class).getAccessToken());
        return params;
    }
}
