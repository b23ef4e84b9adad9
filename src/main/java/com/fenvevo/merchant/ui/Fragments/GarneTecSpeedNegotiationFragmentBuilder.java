/*
 * Carries the estimated minutes from newInstance to the fragment through an int argument: the
 * constructor stores it, build attaches the bundle, and injectArguments copies it into the
 * fragment field. For newInstance(5), the field reads 5 after onCreate.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

public final class GarneTecSpeedNegotiationFragmentBuilder {

    private final android.os.Bundle mArguments = new android.os.Bundle();

    public GarneTecSpeedNegotiationFragmentBuilder(int estimatedDurationApproxMinutes) {
        mArguments.putInt("estimatedDurationApproxMinutes", estimatedDurationApproxMinutes);
    }

    /**
     * Throws IllegalStateException when the arguments are absent or the key is missing, since
     * getInt alone would quietly return 0.
     */
    static final void injectArguments(GarneTecSpeedNegotiationFragment _fragment) {
        android.os.Bundle args = _fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!args.containsKey("estimatedDurationApproxMinutes")) {
            throw new IllegalStateException("required argument estimatedDurationApproxMinutes is not set");
        }
        _fragment.mEstimatedDurationApproxMinutes = args.getInt("estimatedDurationApproxMinutes");
    }

    public static GarneTecSpeedNegotiationFragment newGarneTecSpeedNegotiationFragment(int estimatedDurationApproxMinutes) {
        return new GarneTecSpeedNegotiationFragmentBuilder(estimatedDurationApproxMinutes).build();
    }

    public final GarneTecSpeedNegotiationFragment build() {
        GarneTecSpeedNegotiationFragment fragment = new GarneTecSpeedNegotiationFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
