/*
 * Stand-in for the POS vendor payment library's Bluetooth receiver (com.adyen.adyenpos), which can't be
 * had here. The app registers it for Bluetooth state and device UUID broadcasts; the stand-in keeps the
 * last adapter state it was told of.
 */
package com.adyen.adyenpos.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothState extends BroadcastReceiver {

    private static volatile int sAdapterState = BluetoothAdapter.ERROR;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            sAdapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        }
    }
}
