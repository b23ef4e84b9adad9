/*
 * Shows a Bluetooth search screen with a scan animation and a status line that rotates through
 * three messages, one change every four seconds, while the fragment is resumed. onResume posts the
 * first text change and starts the animation only after the container's next layout pass. onPause
 * removes the pending text change and stops the animation. ChangeTextRunnable reschedules itself
 * after each run, so the loop continues until onPause cancels it. The views are set up in
 * createInstructionView, which must have run before onResume dereferences them.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.animations.BtScanAnimationController;

public class GarneTecBtScanFragment extends GarneTecSetupFragment {
    /**
     * The handler is bound to the main looper, so the runnable updates the status view on the UI
     * thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single runnable instance is kept so that removeCallbacks in onPause matches the posted
     * one. Its index survives a pause and resume, so the cycle picks up where it stopped.
     */
    Runnable mChangeTextRunnable = new ChangeTextRunnable();

    private TextView mStatusTextView;

    private ViewGroup mAnimationContainer;
    private BtScanAnimationController mSetupAnimationController;

    private void cycleText() {
        // With a 4000 ms delay, the first message change comes four seconds after resume.
        mHandler.postDelayed(mChangeTextRunnable, 4000);
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.instruction_bt_scan, container, false);

        mStatusTextView = (TextView) v.findViewById(R.id.tv_status);
        mStatusTextView.setText(R.string.sumup_pp_setup_searching);

        mAnimationContainer = (ViewGroup) v.findViewById(R.id.container_animation);
        mSetupAnimationController = new BtScanAnimationController();
        mSetupAnimationController.init(mAnimationContainer);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback breaks the self-rescheduling chain. Without it the runnable would
        // keep changing text after the fragment is paused.
        mHandler.removeCallbacks(mChangeTextRunnable);
        mSetupAnimationController.stopScanAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        cycleText();

        // The animation waits for a global layout, so it starts once the container has been laid
        // out. The listener removes itself on its first call, so the animation starts once per
        // resume.
        mAnimationContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // removeOnGlobalLayoutListener was added in API 16, hence the NewApi suppression.
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                mAnimationContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mSetupAnimationController.startScanAnimation();
            }
        });
    }

    private class ChangeTextRunnable implements Runnable {
        private static final int INSTRUCTIONS_SIZE = 3;
        /**
         * The index cycles 0, 1, 2 and back to 0. For example, after index 2, (2+1) % 3 = 0.
         */
        int mInstructionIndex = 0;

        @Override
        public void run() {
            String instructionToCycle;
            switch (mInstructionIndex) {
                case 0:
                    instructionToCycle = getString(R.string.sumup_pp_setup_charge_batteries);
                    break;
                case 1:
                    instructionToCycle = getString(R.string.pp_setup_check_power);
                    break;
                case 2:
                    instructionToCycle = getString(R.string.sumup_pp_setup_searching);
                    break;
                default:
                    // This cannot be reached while the modulo step below keeps the index in the
                    // range 0..2.
                    throw new IllegalStateException("Unknown index " + mInstructionIndex);
            }

            // Alpha drops to 0 instantly before the text swap and then fades back to 1 over 500
            // ms, so each new message fades in.
            mStatusTextView.animate().setDuration(0).alpha(0).start();
            mStatusTextView.setText(instructionToCycle);
            mStatusTextView.animate().setDuration(500).alpha(1).start();

            mInstructionIndex = (mInstructionIndex+1) % INSTRUCTIONS_SIZE;
            cycleText();
        }
    }
}
