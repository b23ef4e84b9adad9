/*
 * Shows a Bluetooth-toggle help screen whose toggle button toggles Bluetooth through
 * BluetoothStateChangeHelper and then retries the reader connection. On a tap, the button disables
 * itself, shows a non-cancelable wait dialog and flags the activity as having toggled Bluetooth.
 * When the helper's callback fires, the dialog is dismissed and the same retry path as the right
 * button runs. Injection in onCreate supplies the Bluetooth helper, tracker and user model that
 * the view uses.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.BluetoothStateChangeHelper;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;

import javax.inject.Inject;

@TargetApi(18)
public class GarneTecBtToggleFragment extends GarneTecSetupFragment {
    @Inject
    BluetoothHelper mBluetoothHelper;
    @Inject
    EventTracker mTracker;
    @Inject
    UserModel mUserModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreState.Instance().inject(this);
        setShowCloseButton(true);
    }

    @Override
    protected int getRightButtonText() {
        return R.string.sumup_button_retry;
    }

    @Override
    protected void handleRightButtonClick() {
        // The counter is reset before the attempt, which uses the current connection mode.
        resetFragmentCounter();
        attemptConnection(getConnectionMode());
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.instruction_bt_toggle, container, false);
        TextView contactSupport = (TextView) v.findViewById(R.id.tv_optional_support);
        contactSupport.setText(getString(R.string.pp_setup_help_optional_support,
                mUserModel.getUserVisibleSupportPhoneNumber()));

        View toggleBluetooth = v.findViewById(R.id.btn_toggle_bt);
        toggleBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabling the button stops repeated taps from starting a second toggle while one
                // is pending. It is not re-enabled anywhere in this method.
                v.setEnabled(false);
                final Dialog dialog = ProgressDialogHelper.getDialog(getContext(), R.string.sumup_please_wait);
                // The dialog is non-cancelable so the user cannot dismiss it and interact with the
                // screen before onComplete runs.
                dialog.setCancelable(false);
                dialog.show();

                ((GarneTecSetupActivity)getActivity()).setWasBluetoothToogled(true);
                mTracker.compatibilityEvent("bt_toggle_button_clicked");

                // onComplete dismisses the dialog and reuses handleRightButtonClick. A toggle
                // therefore ends in the same counter reset and connection attempt as pressing
                // Retry.
                BluetoothStateChangeHelper.toggleBluetooth(mBluetoothHelper, new BluetoothStateChangeHelper.Callback() {
                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                        handleRightButtonClick();
                    }
                });
            }
        });

        return v;
    }
}
