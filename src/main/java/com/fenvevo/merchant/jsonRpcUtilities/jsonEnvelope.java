package com.fenvevo.merchant.jsonRpcUtilities;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** What the SDK tells about the device it runs on. */
public class jsonEnvelope {

    public static JSONObject getDeviceInfoObject() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("os", "android");
        device.put("os_version", Build.VERSION.RELEASE);
        return device;
    }
}
