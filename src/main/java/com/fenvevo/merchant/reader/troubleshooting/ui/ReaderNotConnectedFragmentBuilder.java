/*
 * Packs the caller and mode for ReaderNotConnectedFragment into an argument Bundle as Serializable
 * values, and injectArguments casts them back into the fragment's fields. A new fragment comes
 * from newReaderNotConnectedFragment or build, and unpacking throws IllegalStateException when the
 * Bundle or a key is absent.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import android.os.Bundle;

public final class ReaderNotConnectedFragmentBuilder {

    private final Bundle mArguments;

    public ReaderNotConnectedFragmentBuilder(BtTroubleshootingActivity.Caller caller, BtTroubleshootingActivity.Mode mode) {

        this.mArguments = new Bundle();
        this.mArguments.putSerializable("caller", caller);
        this.mArguments.putSerializable("mode", mode);
    }

    /**
     * putSerializable stores the key even for a null value, so a null caller or mode passes
     * containsKey and arrives as null. Keys are checked caller first, so a missing mode throws
     * only after mCaller has been set.
     */
    static final void injectArguments(ReaderNotConnectedFragment fragment) {

        Bundle args = fragment.getArguments();

        if (args != null) {
            if (args.containsKey("caller")) {
                fragment.mCaller = (BtTroubleshootingActivity.Caller) args.getSerializable("caller");

                if (args.containsKey("mode")) {
                    fragment.mMode = (BtTroubleshootingActivity.Mode) args.getSerializable("mode");

                } else {
                    throw new IllegalStateException("required argument mode is not set");
                }
            } else {
                throw new IllegalStateException("required argument caller is not set");
            }
        } else {
            throw new IllegalStateException("No arguments set");
        }
    }

    public static ReaderNotConnectedFragment newReaderNotConnectedFragment(BtTroubleshootingActivity.Caller caller, BtTroubleshootingActivity.Mode mode) {

        return new ReaderNotConnectedFragmentBuilder(caller, mode).build();
    }

    public final ReaderNotConnectedFragment build() {

        ReaderNotConnectedFragment fragment = new ReaderNotConnectedFragment();

        // Fragments from the same builder share one Bundle instance.
        fragment.setArguments(this.mArguments);
        return fragment;
    }
}
