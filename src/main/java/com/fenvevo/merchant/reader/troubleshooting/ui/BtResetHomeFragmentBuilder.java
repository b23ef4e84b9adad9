/*
 * Packs the two boolean flags for BtResetHomeFragment into an argument Bundle, and injectArguments
 * copies them back into the fragment's fields. Callers get a fragment from newBtResetHomeFragment
 * or build. Unpacking fails fast with IllegalStateException if the Bundle or either key is
 * missing.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui;

import android.os.Bundle;

public final class BtResetHomeFragmentBuilder {

    private final Bundle mArguments;

    public BtResetHomeFragmentBuilder(boolean hasDoneAllBtResetOptions, boolean wereAllBtResetDone) {

        this.mArguments = new Bundle();
        this.mArguments.putBoolean("hasDoneAllBtResetOptions", hasDoneAllBtResetOptions);
        this.mArguments.putBoolean("wereAllBtResetDone", wereAllBtResetDone);
    }

    /**
     * Checks run in order: the Bundle, then hasDoneAllBtResetOptions, then wereAllBtResetDone, and
     * only the first missing one is reported. If only the second key is missing,
     * mHasDoneAllBtResetOptions has already been set before the throw.
     */
    static final void injectArguments(BtResetHomeFragment fragment) {

        Bundle args = fragment.getArguments();

        if (args != null) {
            if (args.containsKey("hasDoneAllBtResetOptions")) {
                fragment.mHasDoneAllBtResetOptions = args.getBoolean("hasDoneAllBtResetOptions");

                if (args.containsKey("wereAllBtResetDone")) {
                    fragment.mWereAllBtResetDone = args.getBoolean("wereAllBtResetDone");

                } else {
                    throw new IllegalStateException("required argument wereAllBtResetDone is not set");
                }
            } else {
                throw new IllegalStateException("required argument hasDoneAllBtResetOptions is not set");
            }
        } else {
            throw new IllegalStateException("No arguments set");
        }
    }

    public static BtResetHomeFragment newBtResetHomeFragment(boolean hasDoneAllBtResetOptions, boolean wereAllBtResetDone) {

        return new BtResetHomeFragmentBuilder(hasDoneAllBtResetOptions, wereAllBtResetDone).build();
    }

    public final BtResetHomeFragment build() {

        BtResetHomeFragment fragment = new BtResetHomeFragment();

        // Every fragment built by the same builder receives the same Bundle instance, not a copy.
        fragment.setArguments(this.mArguments);
        return fragment;
    }
}
