package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

/** Changes one of the merchant's settings; the answer carries the merchant's details as they are then. */
public class rpcActionUpdateSettings extends rpcAction {

    private final JSONObject mSettings = new JSONObject();

    private rpcActionUpdateSettings() {
        super("user", "update_settings");
    }

    /** Chooses the checkout preference (payment method / card reader) with the id. */
    public static rpcActionUpdateSettings changeCheckoutPreference(int checkoutPreferenceId) {
        rpcActionUpdateSettings action = new rpcActionUpdateSettings();
        jsonUtil.setInt(action.mSettings, "checkout_preference_id", checkoutPreferenceId);
        return action;
    }

    /** Sets a feature setting (e.g. cash_payment) to a FeatureSetting's name. */
    public static rpcActionUpdateSettings changeFeatureSetting(String settingName, String value) {
        rpcActionUpdateSettings action = new rpcActionUpdateSettings();
        jsonUtil.setString(action.mSettings, settingName, value.toLowerCase(java.util.Locale.ENGLISH));
        return action;
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject params = new JSONObject();
        jsonUtil.setObject(params, "settings", mSettings);
        return params;
    }

    @Override
    public rpcEvent createEvent(JSONObject response) {
        return new rpcEventGetDetails(response);
    }
}
