/*
 * Shows firmware upload progress with a circular progress view and a status text, both updated
 * from FirmwareFileLoadUpdateEvent posts on the shared event bus. The fragment registers with the
 * bus in onCreate and unregisters in onDestroy, so events arrive for its whole lifetime, not just
 * while resumed. The handler depends on the views that createInstructionView sets. While resumed
 * it keeps the screen on, and the Cancel button asks the activity to show a confirmation dialog.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.ui.Views.CircleProgress;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GarneTecFirmwareUploadOngoingFragment extends GarneTecSetupFragment {

    private TextView mStatusTextView;
    private CircleProgress mCircleProgressView;

    @Override
    protected View createInstructionView(ViewGroup container) {
        View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.instruction_firmware_update_progress, container, false);
        mStatusTextView = (TextView) v.findViewById(R.id.tv_status);
        mStatusTextView.setText(getString(R.string.pp_setup_text_firmware_update_ongoing));
        mCircleProgressView = (CircleProgress) v.findViewById(R.id.circle_progress);
        return v;
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.sumup_btn_cancel;
    }

    @Override
    protected void handleLeftButtonClick() {
        // shows alertDialog
        ((GarneTecSetupActivity) getActivity()).showConfirmCancelFWUpdateDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts the fragment's whole lifetime and is paired with the unregister in
        // onDestroy, so the bus drops its reference once the fragment is destroyed.
        CoreState.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoreState.getBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared on pause so the screen-on hold does not outlast the visible screen;
        // onResume adds it back.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * MAIN thread mode delivers events on the UI thread, which the view updates below require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressUpdate(FirmwareFileLoadUpdateEvent progressUpdate) {
        // Integer division truncates; for example, 125400 ms becomes 125 s.
        long remainingTimeSeconds = progressUpdate.getEstimatedRemainingTimeMs() / 1000;
        final String estimatedRemainingTimeContent;
        // A value of 100 percent shows the installing text whatever time is reported as remaining.
        if (progressUpdate.getProgressPercent() == 100) {
            estimatedRemainingTimeContent = getString(R.string.sumup_pp_setup_firmware_update_installing);
        } else if (remainingTimeSeconds > 60) {
            // Minutes are rounded up by adding one to the truncated count: 125 s gives 2 + 1 = 3,
            // and 120 s also gives 3. Exactly 60 s or less falls through to the one-minute text.
            final int remainingMinutes = (int) (remainingTimeSeconds / 60) + 1;
            estimatedRemainingTimeContent = getString(R.string.sumup_pp_setup_firmware_update_minutes_remaining, remainingMinutes);
        } else {
            estimatedRemainingTimeContent = getString(R.string.sumup_pp_setup_firmware_update_one_minute_remaining);
        }

        mCircleProgressView.setProgress(progressUpdate.getProgressPercent());
        // The base ongoing text stays, with the time line appended after a blank line.
        mStatusTextView.setText(getString(R.string.pp_setup_text_firmware_update_ongoing) + "\n\n" + estimatedRemainingTimeContent);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
