/*
 * Lists Bluetooth Smart readers found earlier and passes the chosen one, or a connection request,
 * on to the hosting setup activity. The device list comes from the fragment arguments, which the
 * builder's injectArguments unpacks in onCreate.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.readerlib.model.ConnectionMode;

import java.util.ArrayList;
import java.util.List;

public class GarneTecSelectBtSmartDiscoveryFragment extends GarneTecBluetoothDiscoveryFragment {

    /**
     * Package-visible so the builder can assign it; it stays null until onCreate has run.
     */
    ArrayList<ScannedGarneTecBluetoothDevice> mScannedDevices;

    public static GarneTecSelectBtSmartDiscoveryFragment newInstance(
            ArrayList<ScannedGarneTecBluetoothDevice> scannedGarneTecBluetoothDevices) {
        return GarneTecSelectBtSmartDiscoveryFragmentBuilder
                .newGarneTecSelectBtSmartDiscoveryFragment(scannedGarneTecBluetoothDevices);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GarneTecSelectBtSmartDiscoveryFragmentBuilder.injectArguments(this);
    }

    @Override
    public List<ScannedGarneTecBluetoothDevice> getScannedDevices() {
        return mScannedDevices;
    }

    /**
     * The host must be a GarneTecSetupActivity, or the cast throws ClassCastException.
     */
    @Override
    protected void onBluetoothDeviceSelected(ScannedGarneTecBluetoothDevice device) {
        ((GarneTecSetupActivity) getActivity()).onBtSmartDeviceSelected(device);
    }

    @Override
    protected void handleLeftButtonClick() {
        attemptConnection(ConnectionMode.BLUETOOTH_SMART);
    }
}
