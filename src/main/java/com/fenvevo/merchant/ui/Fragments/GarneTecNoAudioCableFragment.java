/*
 * Shows a cable-disconnected waiting screen on top of the generic connect screen. It adds a close
 * button and, when the device is Bluetooth LE capable, a link that asks the setup activity to
 * switch the GMX connection mode. Injection happens at the start of onCreateView because
 * mBluetoothHelper is read there.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;

import javax.inject.Inject;

public class GarneTecNoAudioCableFragment extends GarneTecGenericConnectFragment {

    @Inject
    BluetoothHelper mBluetoothHelper;

    @Override
    protected int getStatusImageResource() {
        return R.drawable.sumup_setup_please_wait;
    }

    @Override
    protected String getStatusText() {
        return getString(R.string.sumup_pp_setup_cable_disconnected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection runs before super.onCreateView and before mBluetoothHelper is read below.
        CoreState.Instance().inject(this);
        View v = super.onCreateView(inflater, container, savedInstanceState);

        LayoutInflater inflater1 = getLayoutInflater(savedInstanceState);
        // Both of these inflates attach into the parent's view, so that view must be a ViewGroup.
        inflater1.inflate(R.layout.button_close, (ViewGroup) v);

        if(mBluetoothHelper.isBTLECapable()) {
            inflater = LayoutInflater.from(getActivity());
            inflater.inflate(R.layout.button_switch_mode, (ViewGroup) v);
            TextView switchMode = (TextView) v.findViewById(R.id.switch_mode);
            // The label here is always the try-Bluetooth text, unlike GarneTecErrorFragment, which
            // picks it from the current connection mode.
            switchMode.setText(R.string.sumup_pp_setup_try_bluetooth);
            switchMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GarneTecSetupActivity) getActivity()).switchGmxConnectionMode();
                }
            });
        }

        return v;
    }
}
