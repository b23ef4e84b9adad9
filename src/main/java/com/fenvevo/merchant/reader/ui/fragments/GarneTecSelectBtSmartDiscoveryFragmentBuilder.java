package com.fenvevo.merchant.reader.ui.fragments;

import android.os.Bundle;

import com.fenvevo.merchant.reader.bluetooth.ScannedCardReaderDevice;

import java.util.ArrayList;

/**
 * Builder for {@link com.fenvevo.merchant.reader.ui.fragments.GarneTecSelectBtSmartDiscoveryFragment}.
 */
public final class GarneTecSelectBtSmartDiscoveryFragmentBuilder {
    private final Bundle mArguments = new Bundle();

    /**
     * Builder constructor for {@link GarneTecSelectBtSmartDiscoveryFragment}.
     *
     * @param scannedDevices The devices stored as the fragment's "scannedDevices" argument
     */
    public GarneTecSelectBtSmartDiscoveryFragmentBuilder(
            ArrayList<ScannedCardReaderDevice> scannedDevices) {
        mArguments.putSerializable("scannedDevices",  scannedDevices);
    }

    /**
     * Injects the fragment arguments to the given fragment.
     *
     * @param fragment The fragment into which the arguments should be injected. Must not be {@code null}.
     * @throws IllegalStateException if no arguments are set or scannedDevices is missing
     */
    static final void injectArguments(final GarneTecSelectBtSmartDiscoveryFragment fragment) {
        final Bundle arguments = fragment.getArguments();
        if (arguments == null) {
          throw new IllegalStateException("No arguments set");
        }

        if (!arguments.containsKey("scannedDevices")) {
          throw new IllegalStateException("required argument scannedDevices is not set");
        } else {
          fragment.mScannedDevices =  (java.util.ArrayList<com.fenvevo.merchant.reader.bluetooth.ScannedCardReaderDevice>) arguments.getSerializable("scannedDevices");
        }
    }

    public static GarneTecSelectBtSmartDiscoveryFragment newGarneTecSelectBtSmartDiscoveryFragment(
            ArrayList<ScannedCardReaderDevice> scannedDevices) {
        return new GarneTecSelectBtSmartDiscoveryFragmentBuilder(scannedDevices)
        .build();
    }

    /**
     * @return The new {@link com.fenvevo.merchant.reader.ui.fragments.GarneTecSelectBtSmartDiscoveryFragment} with given
     *         arguments set.
     */
    public final GarneTecSelectBtSmartDiscoveryFragment build() {
        final GarneTecSelectBtSmartDiscoveryFragment fragment = new GarneTecSelectBtSmartDiscoveryFragment();
        fragment.setArguments(mArguments);
        return fragment;
      }
}
