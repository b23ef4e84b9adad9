package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONObject;

/**
 * Checks the current order out: its items, the payment type, the signature and the screen's
 * params, with the card reader's details or the customer's phone; the answer is an
 * {@link rpcEventCheckout}.
 */
public class rpcActionCheckout extends rpcAction {

    private final CardReaderDeviceInfo mDeviceInfo;
    private final Params mParams;
    private final OrderModel mOrder;
    private final String mPhoneNumber;

    public rpcActionCheckout(CardReaderDeviceInfo deviceInfo, Params params, OrderModel order) {
        this(deviceInfo, params, order, null);
    }

    public rpcActionCheckout(Params params, OrderModel order, String phoneNumber) {
        this(null, params, order, phoneNumber);
    }

    private rpcActionCheckout(CardReaderDeviceInfo deviceInfo, Params params, OrderModel order, String phoneNumber) {
        super("payment", "checkout");
        mDeviceInfo = deviceInfo;
        mParams = params;
        mOrder = order;
        mPhoneNumber = phoneNumber;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        putParams(params, mParams);
        putParams(params, mOrder.getPassThroughParams());
        jsonUtil.setObject(params, "custom_items", mOrder.getJsonCustomItems());
        jsonUtil.setObject(params, "price_ids", mOrder.getJsonPriceIds());
        jsonUtil.setString(params, "currency", mOrder.getCurrency());
        jsonUtil.setInt(params, "payment_type", mOrder.getPaymentType());
        jsonUtil.setObject(params, "signature", mOrder.getSignature());
        jsonUtil.setString(params, "client_transaction_id", mOrder.getClientUniqueTransactionId());
        jsonUtil.setString(params, "access_token", CoreState.Instance().get(UserModel.class).getAccessToken());
        if (mPhoneNumber != null) {
            jsonUtil.setString(params, "customer_mobile_phone", mPhoneNumber);
        }
        if (mDeviceInfo != null) {
            JSONObject reader = new JSONObject();
            jsonUtil.setString(reader, "type", mDeviceInfo.getReaderType().getName());
            jsonUtil.setString(reader, "serial_number", mDeviceInfo.getSerialNumber());
            jsonUtil.setString(reader, "firmware_version", mDeviceInfo.getFirmwareVersionString());
            jsonUtil.setObject(params, "card_reader", reader);
        }
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventCheckout(response);
    }
}
