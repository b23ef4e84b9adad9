/*
 * Validates the format of environment URLs and opens URIs through an ACTION_VIEW intent, showing
 * an alert instead when no activity can handle it.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    public static boolean isEnvironmentUrlValid(String url) {
        if (url == null) {
            return false;
        } else {
            Pattern p = Pattern.compile("^(https?|http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]/");
            Matcher m = p.matcher(url);
            return m.matches();
        }
    }

    public static void openUrl(Activity activity, Uri uri) {
        new StringBuilder("openUrl() called with: activity = [").append(activity).append("], uri = [").append(uri)
                .append("]");
        Intent intent = new Intent(Intent.ACTION_VIEW,
                                   uri);
        // Resolution is checked first because startActivity throws ActivityNotFoundException when
        // no activity handles the intent.
        boolean isIntentValid = OSUtils.isIntentTypeSupported(activity, intent);
        if (isIntentValid) {
            activity.startActivity(intent);
        } else {
            Log.w("No web browser detected to open the url");
            // The OK button has a null listener, so pressing it only dismisses the dialog.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(Utils.getString(R.string.sumup_no_web_browser))
                    .setPositiveButton(R.string.sumup_btn_ok, null)
                    .setCancelable(true)
                    .create();
            dialog.show();
        }
    }
}
