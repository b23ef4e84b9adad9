package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;

/** Shows messages meant for developers: in the log, and on screen in a debuggable build. */
public class DebugHelper {

    public static void showDebugMessage(Context context, String message) {
        Log.d(message);
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
