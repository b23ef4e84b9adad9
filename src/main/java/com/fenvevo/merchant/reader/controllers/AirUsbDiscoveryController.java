/*
 * Checks that a USB device found at construction time is an Air reader and that the app holds USB
 * permission for it. It then posts the outcome on the module's event bus as an
 * AirUsbConnectionEvent or as an AirUsbConnectionFailedEvent with a reason. The device is looked
 * up once in the constructor, so discover() sees only what was attached then. When permission is
 * missing, a receiver is registered for the system's answer and unregistered when it arrives.
 */
package com.fenvevo.merchant.reader.controllers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.events.AirUsbConnectionEvent;
import com.fenvevo.merchant.reader.events.AirUsbConnectionFailedEvent;
import com.fenvevo.merchant.reader.util.OSUtils;

import e3.Logger;

import javax.inject.Inject;

import k3.AirUtils;

public class AirUsbDiscoveryController {

    /**
     * The PendingIntent and the receiver's filter must share this action string, or the permission
     * reply is never matched.
     */
    private static final String ACTION_USB_PERMISSION = "com.fenvevo.merchant.USB_PERMISSION";

    private Context mContext;
    UsbManager mUsbManager;
    UsbDevice mDevice;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself before posting, on both grant and denial, so one
            // permission request gives one event.
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    unregister();
                    ReaderModuleCoreState.getBus().post(new AirUsbConnectionEvent());
                } else {
                    Logger.warn("Permission denied");
                    unregister();
                    ReaderModuleCoreState.getBus().post(new AirUsbConnectionFailedEvent(AirUsbConnectionFailedEvent.Reason.PERMISSION_DENIED));
                }
            }
        }
    };

    @Inject
    public AirUsbDiscoveryController() {
        mContext = ReaderModuleCoreState.Instance().getContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mDevice = OSUtils.retrieveConnectedUsbDevice(mContext);
    }

    void discover() {
        // A missing device is reported before a non-Air device, and permission is requested only
        // for an Air.
        if (mDevice == null) {
            ReaderModuleCoreState.getBus().post(new AirUsbConnectionFailedEvent(AirUsbConnectionFailedEvent.Reason.NO_USB_DEVICE));
            return;
        }
        if (!AirUtils.isAirDevice(mDevice)) {
            Logger.warn("UsbDevice plugged in is not an Air");
            ReaderModuleCoreState.getBus().post(new AirUsbConnectionFailedEvent(AirUsbConnectionFailedEvent.Reason.NO_AIR_USB_DEVICE));
            return;
        }

        handlePermission();
    }

    private void handlePermission() {
        if (mUsbManager.hasPermission(mDevice)) {
            ReaderModuleCoreState.getBus().post(new AirUsbConnectionEvent());
        } else {
            // The receiver is registered before requestPermission, so it is already listening when
            // the system's reply comes.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            mContext.registerReceiver(mUsbReceiver, filter);
            // requesting permission
            mUsbManager.requestPermission(mDevice, permissionIntent);
        }
    }

    private void unregister() {
        mContext.unregisterReceiver(mUsbReceiver);
    }
}
