/*
 * Static helpers that switch Bluetooth through BluetoothHelper and then wait for
 * ACTION_STATE_CHANGED broadcasts. They use a one-shot receiver registered on the CoreState
 * context and call back once the adapter reports STATE_ON. Each receiver removes itself through
 * unregister, which tolerates a receiver that is already gone.
 */
package com.fenvevo.merchant.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.CoreState;

/**
 * Provides utility methods for Bluetooth on/off State
 */
public class BluetoothStateChangeHelper {
    /**
     * onComplete only fires on STATE_ON, so it is never called if the adapter ends up off.
     */
    public interface Callback {
        void onComplete();
    }
    /**
     * Ensures that Bluetooth state is on
     * @param callback
     *          a callback that is executed once state is turned on
     */
    public static void turnBluetoothOn(@NonNull final BluetoothHelper bluetoothHelper,
                                       final Callback callback) {
        if(bluetoothHelper.isBluetoothEnabled()){
            // Already on: the callback runs synchronously and no receiver is registered.
            callback.onComplete();
            return;
        }

        // The return value is ignored. The receiver below waits for the real outcome.
        bluetoothHelper.enableBluetooth();

        BroadcastReceiver receiver = new BroadcastReceiver() {

            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch(state) {
                        // Off means enabling failed or was reversed. The receiver is dropped
                        // without calling back.
                        case BluetoothAdapter.STATE_OFF:
                            unregister(this);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            unregister(this);
                            callback.onComplete();
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(receiver, filter);
    }

    private static void unregister(BroadcastReceiver receiver) {
        try {
            CoreState.Instance().getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Receiver was already unregistered
        }
    }

    /**
     * Toggles bluetooth on/off with some timeout in b/w on and off
     * @param callback
     *          a callback that is executed once state is turned on
     */
    public static void toggleBluetooth(@NonNull final BluetoothHelper bluetoothHelper,
                                       final Callback callback) {
        // Binds to the calling thread's looper, which is needed for the delayed re-enable below.
        final Handler handler = new Handler();
        // A one-element array so the anonymous receiver can change it. It records that the off
        // phase has passed.
        final boolean[] reEnabling = {false};
        // Trace: starting on, disable leads to a first STATE_OFF, which sets the flag and
        // schedules enable after 1000 ms; STATE_ON then calls back. Starting off, enable goes
        // straight to STATE_ON.
        if (bluetoothHelper.isBluetoothEnabled()) {
            bluetoothHelper.disableBluetooth();
        } else {
            bluetoothHelper.enableBluetooth();
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {

            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // A second STATE_OFF after re-enabling began ends the wait without a
                            // callback.
                            if (reEnabling[0]) {
                                unregister(this);
                                break;
                            }
                            reEnabling[0] = true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothHelper.enableBluetooth();
                                }
                            }, 1000);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            unregister(this);
                            callback.onComplete();

                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(receiver, filter);
    }
}
