/*
 * Base for the reader setup screens that connect through the hosting GarneTecSetupActivity, which
 * holds the reader type and connection mode. attemptConnection hands the chosen mode to the
 * activity, except for a GMX reader over cable without microphone permission: then it asks for
 * RECORD_AUDIO and stops. The answer arrives in onRequestPermissionsResult, which retries the
 * cable connection if the permission is granted or shows an explanation dialog if it is denied.
 * onCreateView can add a close button that acts like the back key.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.util.PermissionUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

public abstract class GarneTecSetupFragment extends SetupFragment {

    /**
     * Request code that ties the permission request to its result in onRequestPermissionsResult.
     */
    private static final int REQUEST_MICROPHONE_PERMISSION = 0;

    /**
     * Read in onCreateView, so setShowCloseButton takes effect only when it is called before the
     * view is built.
     */
    private boolean mShowCloseButton = true;

    private void showMicrophonePermissionExplanation() {


        // Android returns false here after the user has denied with "don't ask again", so the
        // positive button then opens the app settings instead of asking once more.
        final boolean canShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(), Manifest.permission.RECORD_AUDIO);

        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sumup_microphone_permission_request_text)
                .setPositiveButton(
                        (canShowExplanation ? R.string.sumup_btn_ok
                                : R.string.sumup_app_permission_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (canShowExplanation) {
                                    PermissionUtils.requestMicrophonePermission(
                                            getActivity(), REQUEST_MICROPHONE_PERMISSION);
                                } else {
                                    PermissionUtils.startSettingsActivity(getActivity());
                                }
                            }
                        })
                .setNeutralButton(
                        R.string.sumup_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Cancel leaves the screen through a back press; setCancelable
                                // below stops the dialog from being closed any other way.
                                dialog.dismiss();
                                getActivity().onBackPressed();
                            }
                        })
                .setCancelable(false)
                .show();

    }

    public void attemptConnection(ConnectionMode connectionMode) {

        // Only the GMX reader over cable needs the microphone; any other reader or mode goes
        // straight to the activity.
        if (getReaderType() == ReaderType.GARNETEC_GMX &&
                connectionMode == ConnectionMode.CABLE &&
                !PermissionUtils.hasMicrophonePermission(getActivity())) {

            requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_MICROPHONE_PERMISSION);

            return;
        }

        ((GarneTecSetupActivity) getActivity()).setConnectionMode(connectionMode);

        ((GarneTecSetupActivity) getActivity()).handleConnectionRequest();

    }

    public ConnectionMode getConnectionMode() {
        return ((GarneTecSetupActivity) getActivity()).getConnectionMode();
    }

    public ReaderType getReaderType() {
        return ((GarneTecSetupActivity) getActivity()).getReaderType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (mShowCloseButton) {
            // The button is attached to the view returned by super.onCreateView, so that root must
            // be a ViewGroup.
            getLayoutInflater(savedInstanceState).inflate(R.layout.button_close, (ViewGroup) view);
            View closeButton = view.findViewById(R.id.btn_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_MICROPHONE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The retry runs with the permission now granted, so it passes the check in
                // attemptConnection and does not loop.
                attemptConnection(ConnectionMode.CABLE);
            } else {
                showMicrophonePermissionExplanation();
            }
        }
    }

    protected void resetFragmentCounter() {
        ((GarneTecSetupActivity) getActivity()).resetFragmentCounter();
    }

    public void setShowCloseButton(boolean showCloseButton) {
        mShowCloseButton = showCloseButton;
    }

}
