/*
 * Opens a URI in an external viewer, or shows a dialog when no app can handle it.
 */
package com.fenvevo.merchant.reader.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import app.logging.Log;

import com.fenvevo.merchant.reader.R;

import java.util.Objects;

public class UrlUtils {
    public static void openUrl(Activity activity, Uri url) {
        Objects.toString(activity);
        Objects.toString(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // Checks for a handler first so that startActivity is never called without a matching
        // activity. Otherwise it logs a warning and shows a dialog built from the no-browser
        // string and an OK button with no listener.
        if (OSUtils.isIntentTypeSupported(activity, intent)) {
            activity.startActivity(intent);
        } else {
            Log.logWarning("No web browser detected to open the url");
            new AlertDialog.Builder(activity)
                    .h(Utils.getString(R.string.sumup_no_web_browser))
                    .n(R.string.sumup_btn_ok, null)
                    .d(true)
                    .a()
                    .show();
        }
    }

}
