package com.fenvevo.merchant.util;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;

import org.json.JSONObject;

/**
 * A helper for logging messages to backend servers
 */
public class LogUtils {
    public static final String ADYEN_LOG = "adyen";
    public static final String STONE_LOG = "stone";

    /**
     * Log a message to the backend.
     *
     * @param message message we wish to send
     */
    public void logToBackend(String message) {
        sendLogToBackend(message);
    }

    public static void sendLogToBackend(String message) {
        rpcManager.Instance().postAction(new rpcActionLog(message), null);
    }

    public void logToBackend(JSONObject json) {
        sendLogToBackend(json);
    }

    public static void sendLogToBackend(JSONObject json) {
        rpcManager.Instance().postAction(new rpcActionLog(json), null);
    }

    public static void d(String message) {
        Log.d(message);
    }
}
