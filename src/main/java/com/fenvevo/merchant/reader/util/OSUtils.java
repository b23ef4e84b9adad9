/*
 * Android helpers that copy Bundle contents, check which activities can handle an intent, find an
 * attached USB device and dial the configured support number. Two of these helpers read shared
 * module state from the ReaderModuleCoreState singleton, so that state must be set up before they
 * are called.
 */
package com.fenvevo.merchant.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.models.ReaderConfigurationModel;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class OSUtils {

    /**
     * Returns an empty mutable map, not null, when the bundle is null.
     */
    public static Map<String, Object> convertBundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();

        if (bundle == null) {
            return map;
        }

        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            map.put(key, bundle.get(key));
        }

        return map;
    }

    public static boolean isContactPickerAvailable(Context context) {
        // The register app never offers the picker, whatever the device supports.
        if (ReaderModuleCoreState.Instance().isRegisterApp()) {
            return false;
        }

        Intent getContent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(getContent, 0);
        // An activity must resolve for picking an email contact, and devices whose manufacturer
        // string is exactly Sony or HTC are excluded. The manufacturer match is case-sensitive.
        return resolveInfo != null && !Build.MANUFACTURER.equals("Sony") && !Build.MANUFACTURER.equals("HTC");
    }

    public static boolean isIntentTypeSupported(Context context, Intent intent) {
        // Counts only activities in the default category. An empty result means the intent has no
        // handler to start.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static UsbDevice retrieveConnectedUsbDevice(Context context) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
            // Returns whichever device the map's iteration yields first, which is not a defined
            // choice when several are attached. An empty list throws NoSuchElementException, which
            // is caught to return null.
            return usbDevices.values().iterator().next();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public static void startIntentDialSupportAction(Activity activity) {
        ReaderConfigurationModel readerConfigurationModel = ReaderModuleCoreState.Instance().get(ReaderConfigurationModel.class);
        String supportPhoneNumber = readerConfigurationModel.getSupportPhoneNumber();
        // The number is put into a tel: URI without encoding. ACTION_DIAL opens the dialer with
        // the number filled in and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", supportPhoneNumber)));
        activity.startActivity(intent);
    }

}
