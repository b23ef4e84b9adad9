/*
 * Static helpers for Android platform tasks: sharing plain text through ACTION_SEND intents,
 * checking whether packages, intents or a contact picker resolve, writing to the clipboard,
 * switching components on or off, logging free memory and dialing a support number. The share
 * helpers form a chain: canShareTo and shareTo both build their intent through getShareIntent,
 * which wraps getActionShareIntent and pins it to one package. The only shared state is the static
 * Bluetooth receiver, which setAdyenBluetoothStateReceiver registers on enable and unregisters on
 * disable, so those calls must come in pairs.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.adyen.adyenpos.receiver.BluetoothState;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OSUtils {

    /**
     * Held statically so the disable call can unregister the same instance an earlier enable
     * registered; null while nothing is registered.
     */
    private static BluetoothState sBluetoothStateReceiver;

    /**
     * True only when the package is installed and enabled and a plain-text ACTION_SEND aimed at it
     * resolves to an activity; an empty text is enough for the check because extras play no part
     * in intent resolution.
     */
    public static boolean canShareTo(Activity activity, String sharedPackage) {
        return isPackageEnabled(activity, sharedPackage) &&
               getShareIntent(sharedPackage, "").resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * Copies each bundle entry into a new HashMap; a null bundle gives an empty map, never null.
     */
    public static Map<String, Object> convertBundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        if (bundle == null) {
            return map;
        }
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    public static void copyToClipboard(Context context, String content) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Stores the content as a plain-text clip with an empty label, replacing the current
        // primary clip.
        ClipData clip = ClipData.newPlainText("", content);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * With isDialogVisible true the send intent is wrapped in a system chooser with an empty
     * title; with false the raw intent is returned, which getShareIntent needs so it can pin a
     * package on the send intent itself rather than on a chooser.
     */
    public static Intent getActionShareIntent(String text, boolean isDialogVisible) {
        Intent intent = new Intent();
        // setFlags replaces any flags; FLAG_ACTIVITY_NEW_TASK allows starting the intent from a
        // non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        if (isDialogVisible) {
            return Intent.createChooser(intent, "");
        } else {
            return intent;
        }
    }

    /**
     * The parameter named type holds a package name; setPackage restricts resolution to activities
     * in that package.
     */
    private static Intent getShareIntent(String type, String text) {
        Intent intent = getActionShareIntent(text, false);
        intent.setPackage(type);
        return intent;
    }

    /**
     * Needs CoreState to hold a context already; 1048576 is 1024 × 1024, so an availMem of
     * 536870912 bytes logs 512.0.
     */
    public static void initialize() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)CoreState.Instance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        double availableMegs = mi.availMem / 1048576.0;
        Log.i("#### Available memory in mega bytes: " + availableMegs + " ####");
    }

    /**
     * Something must resolve an ACTION_PICK on email contacts, and even then two manufacturers are
     * excluded by an exact, case-sensitive Build.MANUFACTURER match.
     */
    public static boolean isContactPickerAvailable(Context c) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        PackageManager packageManager = c.getPackageManager();
        return packageManager.resolveActivity(intent, 0) != null
               && !Build.MANUFACTURER.equals("Sony")
               && !Build.MANUFACTURER.equals("HTC");
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, the ones an implicit
     * startActivity can launch; true when at least one remains.
     */
    public static boolean isIntentTypeSupported(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * A missing package or a RuntimeException from the package manager is logged and reported as
     * false instead of thrown.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("package name not found: " + packageName);
            return false;
        } catch (RuntimeException e) {
            Log.e("PackageManager failed to get the package info", e);
            return false;
        }
    }

    /**
     * Counts as a store install when the package manager reports any non-empty installer package
     * name; a null or empty name, or any Throwable (logged), yields false.
     */
    public static boolean isStoreVersion(Context context) {
        boolean result = false;
        //get the installer package name
        try {
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            result = !TextUtils.isEmpty(installer);
        } catch (Throwable e) {
            Log.e("Exception getting installer package name: ", e);
        }

        return result;


    }

    /**
     * Does nothing when CoreState.isSDK() is true. Enabling reuses the stored receiver or creates
     * one, then registers it for adapter state changes and the device UUID action; disabling
     * unregisters the stored instance and clears it, so it must use the same context that
     * registered.
     */
    public static void setAdyenBluetoothStateReceiver(Context context, boolean enabled) {
        if (CoreState.isSDK()) {
            return;
        }
        if (enabled) {
            if (sBluetoothStateReceiver == null) {
                sBluetoothStateReceiver = new BluetoothState();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("android.bluetooth.device.action.UUID");
            context.registerReceiver(sBluetoothStateReceiver, filter);
        } else {
            context.unregisterReceiver(sBluetoothStateReceiver);
            sBluetoothStateReceiver = null;
        }
    }

    /**
     * Applies one enabled-state value to each listed component class; DONT_KILL_APP keeps the app
     * process alive while the change takes effect.
     */
    public static void setComponentsState(Context context, int state, Class<?>... classes) {
        PackageManager packageManager = context.getPackageManager();
        for (Class<?> c : classes) {
            packageManager.setComponentEnabledSetting(new ComponentName(context, c), state, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Starts the share directly in the given package with no chooser; startActivity throws
     * ActivityNotFoundException when nothing there matches, which canShareTo checks beforehand.
     */
    public static void shareTo(Activity context, String sharedPackage, String text) {
        Intent myShareIntent = getShareIntent(sharedPackage, text);
        context.startActivity(myShareIntent);
    }

    public static void shareToEmail(Activity context, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI and no recipient limits handlers to email apps.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(i, "");
        // Set on the chooser because createChooser returns a new intent that does not carry flags
        // from the inner one.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Takes the support number from the UserModel held by CoreState and builds a tel: URI;
     * ACTION_DIAL only opens the dialer with the number filled in. The outer "%s" format leaves
     * the string unchanged.
     */
    public static void startIntentDialSupportAction(Activity activity) {
        String supportPhoneNumber =  CoreState.Instance().get(UserModel.class).getSupportPhoneNumber();
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(
                String.format("%s", String.format("tel:%s", supportPhoneNumber))));
        activity.startActivity(intent);
    }
}
