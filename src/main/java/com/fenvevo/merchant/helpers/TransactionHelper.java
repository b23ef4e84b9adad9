package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.Transaction;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Keeps what the backend answered about the current order's transaction in the order. */
public class TransactionHelper {

    /** The backend's id and code of the order's transaction. */
    public static void storeTransactionIdsForOrder(rpcEventTransactionInfo event) {
        OrderModel order = OrderModel.Instance();
        order.setTransactionId(event.getCheckoutTransactionId());
        order.setTransactionCode(jsonUtil.getString(event.getResultObject(), "transaction_code"));
    }

    /** The transaction (code, result and details for the caller) when the answer carries one. */
    public static void storeTransactionInfo(rpcEventTransactionInfo event) {
        JSONObject transaction = jsonUtil.getObject(event.getResultObject(), "transaction");
        if (transaction != null) {
            try {
                OrderModel.Instance().setTransaction(
                        JsonHelperFactory.getParser().parseModel(transaction.toString(), Transaction.class));
            } catch (JsonParsingException e) {
                Log.e("Cannot read the transaction of " + event.getCheckoutTransactionId(), e);
            }
        }
    }
}
