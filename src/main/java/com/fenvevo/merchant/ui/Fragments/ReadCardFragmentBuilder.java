/*
 * Moves a flow state and a screen model into a ReadCardFragment's arguments and back out again:
 * the constructor stores both as serializable values, build attaches the bundle, and
 * injectArguments, called from the fragment, copies them into its fields.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;

public final class ReadCardFragmentBuilder {

    private final android.os.Bundle mArguments = new android.os.Bundle();

    public ReadCardFragmentBuilder(FlowState flowState, com.fenvevo.merchant.serverdriven.model.Screen screenData) {
        mArguments.putSerializable("flowState", flowState);
        mArguments.putSerializable("screenData", screenData);
    }

    static final void injectArguments(ReadCardFragment _fragment) {
        android.os.Bundle args = _fragment.getArguments();
        if (args == null) {
            throw new IllegalStateException("No arguments set");
        }
        if (!args.containsKey("flowState")) {
            throw new IllegalStateException("required argument flowState is not set");
        }
        // flowState is assigned before screenData is checked, so a bundle that holds only
        // flowState leaves mFlowState set when the exception is thrown.
        _fragment.mFlowState = (FlowState) args.getSerializable("flowState");
        if (!args.containsKey("screenData")) {
            throw new IllegalStateException("required argument screenData is not set");
        }
        _fragment.mScreenData = (Screen) args.getSerializable("screenData");
    }

    public static ReadCardFragment newReadCardFragment(FlowState flowState, com.fenvevo.merchant.serverdriven.model.Screen screenData) {
        return new ReadCardFragmentBuilder(flowState, screenData).build();
    }

    /**
     * Fragments built by one builder share its Bundle object.
     */
    public final ReadCardFragment build() {
        ReadCardFragment fragment = new ReadCardFragment();
        fragment.setArguments(mArguments);
        return fragment;
    }
}
