package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ReaderResponse;

import org.json.JSONObject;

/** Starts the card payment of a checkout on the gateway, with the reader's first response and details. */
public class rpcActionStartEmvFlow extends rpcActionEmv {

    private final CheckoutResponseData mCheckout;
    private final ReaderResponse mReaderResponse;
    private final CardReaderDeviceInfo mDeviceInfo;

    public rpcActionStartEmvFlow(CheckoutResponseData checkout, ReaderResponse readerResponse, CardReaderDeviceInfo deviceInfo) {
        super("start_emv");
        mCheckout = checkout;
        mReaderResponse = readerResponse;
        mDeviceInfo = deviceInfo;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "checkout_id", mCheckout.getId());
        if (mReaderResponse != null) {
            jsonUtil.setString(params, "reader_response", mReaderResponse.getBase64String());
        }
        if (mDeviceInfo != null) {
            jsonUtil.setString(params, "reader_type", mDeviceInfo.getReaderType().getName());
            jsonUtil.setString(params, "serial_number", mDeviceInfo.getSerialNumber());
            jsonUtil.setString(params, "firmware_version", mDeviceInfo.getFirmwareVersionString());
        }
        return params;
    }
}
