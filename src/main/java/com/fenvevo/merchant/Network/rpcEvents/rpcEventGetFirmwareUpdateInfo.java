package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

/** Whether the card reader's firmware is up to date, and the files of the newer one where it is not. */
public class rpcEventGetFirmwareUpdateInfo extends rpcEvent {

    public rpcEventGetFirmwareUpdateInfo(JSONObject response) {
        super(response);
    }

    public FirmwareInfo getFirmwareInfo() {
        try {
            return JsonHelperFactory.getParser().parseModel(getResultString(), FirmwareInfo.class);
        } catch (JsonParsingException e) {
            throw new IllegalStateException("Unreadable firmware update info", e);
        }
    }
}
