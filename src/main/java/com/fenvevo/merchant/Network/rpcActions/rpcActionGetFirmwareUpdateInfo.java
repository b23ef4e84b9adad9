package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONObject;

/** Asks whether a newer firmware is there for the card reader; sent to the gateway's firmware endpoint. */
public class rpcActionGetFirmwareUpdateInfo extends rpcAction {

    private final CardReaderDeviceInfo mReader;

    public rpcActionGetFirmwareUpdateInfo(CardReaderDeviceInfo reader) {
        super(null, "get_fw_update");
        mReader = reader;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setString(params, "reader_type", mReader.getReaderType().getName());
        jsonUtil.setString(params, "serial_number", mReader.getSerialNumber());
        jsonUtil.setString(params, "firmware_version", mReader.getFirmwareVersionString());
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventGetFirmwareUpdateInfo(response);
    }
}
