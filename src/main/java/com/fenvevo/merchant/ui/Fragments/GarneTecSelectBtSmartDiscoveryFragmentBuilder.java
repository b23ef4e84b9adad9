/*
 * Packs a list of scanned devices into a fragment's arguments and later unpacks it into the
 * fragment's field. The key the constructor writes must match the key injectArguments reads.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;

import java.util.ArrayList;

public final class GarneTecSelectBtSmartDiscoveryFragmentBuilder {

    private final android.os.Bundle mArguments = new android.os.Bundle();

    public GarneTecSelectBtSmartDiscoveryFragmentBuilder(
            ArrayList<ScannedGarneTecBluetoothDevice> scannedDevices) {
        mArguments.putSerializable("scannedDevices", scannedDevices);
    }

    /**
     * Fails fast with IllegalStateException when the fragment has no arguments or lacks the device
     * list, for example a fragment made with the bare constructor.
     */
    static final void injectArguments(GarneTecSelectBtSmartDiscoveryFragment _fragment) {
        android.os.Bundle args = _fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!args.containsKey("scannedDevices")) {
            throw new IllegalStateException("required argument scannedDevices is not set");
        }
        _fragment.mScannedDevices = (ArrayList<ScannedGarneTecBluetoothDevice>) args
                .getSerializable("scannedDevices");
    }

    public static GarneTecSelectBtSmartDiscoveryFragment newGarneTecSelectBtSmartDiscoveryFragment(
            ArrayList<ScannedGarneTecBluetoothDevice> scannedDevices) {
        return new GarneTecSelectBtSmartDiscoveryFragmentBuilder(scannedDevices).build();
    }

    /**
     * Every fragment built by the same builder receives the same Bundle object.
     */
    public final GarneTecSelectBtSmartDiscoveryFragment build() {
        GarneTecSelectBtSmartDiscoveryFragment fragment = new GarneTecSelectBtSmartDiscoveryFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
