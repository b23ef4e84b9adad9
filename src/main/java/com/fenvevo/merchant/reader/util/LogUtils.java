/*
 * Sends a message to the backend as an rpcActionLog, and always submits it from the main thread.
 */
package com.fenvevo.merchant.reader.util;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.reader.network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.reader.network.rpcManager;

public class LogUtils {
    public static final String STONE_LOG = "stone";

    public static void sendLogToBackend(final String message) {
        // Off the main thread, the submission is posted to a main-looper Handler, so it runs later
        // rather than before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            rpcManager.Instance().postAction(new rpcActionLog(message), null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    rpcManager.Instance().postAction(new rpcActionLog(message), null);
                }
            });
        }
    }
}
