/*
 * Static helpers for when no location is available. One checks the classpath for the fused
 * location client class. The other two show the same title and message string resources: one as a
 * plain message through Utils, the other as a non-cancelable alert whose Cancel and Retry buttons
 * run callbacks supplied by the caller.
 */
package com.fenvevo.merchant.reader.helpers;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.util.Utils;

public class LocationHelper {

  public static boolean hasGoogleLocationServicesAPI() {
    try {
      // Only checks that the class can be loaded, not that location services work on the device; a
      // missing class prints a stack trace and yields false.
      Class.forName("com.google.android.gms.location.FusedLocationProviderClient");
      return true;
    } catch (ClassNotFoundException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  public static void showLocationDialog(Context ctx) {
    Utils.showMessage(
        ctx,
        ctx.getString(R.string.sumup_err_no_recent_geo_location_received),
        ctx.getString(R.string.sumup_geolocation_unavailable_title)
    );
  }

  /**
   * Shows a non-cancelable AlertDialog that informs the user that no location is available
   * and provides two buttons:
   *    [Negative, Cancel]    [Positive, Retry]
   */
  public static void showLocationDialogForAffiliate(Context context,
                                                    Runnable cancelRunnable,
                                                    Runnable retryRunnable) {
    // Title and message are resolved through Utils.getString rather than the passed context, and
    // because setCancelable(false) blocks back-press and outside-touch cancelling, the two buttons
    // are the only way to close the dialog.
    new AlertDialog.Builder(context)
        .setTitle(Utils.getString(R.string.sumup_geolocation_unavailable_title))
        .setMessage(Utils.getString(R.string.sumup_err_no_recent_geo_location_received))
        .setNegativeButton(R.string.sumup_btn_cancel, (dialog1, which) -> {
          // Either callback may be null, in which case the button only closes the dialog.
          if (cancelRunnable != null) {
            cancelRunnable.run();
          }
        })
        .setPositiveButton(R.string.sumup_button_retry, (dialog1, which) -> {
          dialog1.dismiss();
          if (retryRunnable != null) {
            retryRunnable.run();
          }
        })
        .setCancelable(false)
        .show();
  }
}
