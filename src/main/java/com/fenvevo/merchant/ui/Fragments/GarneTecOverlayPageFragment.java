/*
 * Shows one page of the reader pairing overlay: a back image of the reader with a pairing code
 * printed over it and, when the step asks for it, a front image that flips away to reveal the
 * back. newInstance stores the step in the arguments, onCreate reads it back, and onCreateView
 * builds every view from it. When the front is shown, a main-thread Handler calls flip half a
 * second after the view is built, and flip swaps front and back with two animators played
 * together.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.transport.BtSmartAirTransport;

public class GarneTecOverlayPageFragment extends Fragment {

    private static final String EXTRA_STEP = "step";

    /**
     * Fractions of the layout's declared width and height, used as the left and top padding of the
     * overlay text so the code sits over its spot on the back image.
     */
    private static final double OVERLAY_POSITION_PERCENT_X = 0.47;
    private static final double OVERLAY_POSITION_PERCENT_Y = 0.535;

    private static final String PREFIX_OVERLAY = "##";

    private View mGarneTecBackContainer;
    private ImageView mGarneTecBackView;
    private ImageView mGarneTecFrontView;

    private GarneTecBluetoothDiscoveryFragment.GarneTecOverlayStep mStep;
    private TextView mOverlay;

    public static GarneTecOverlayPageFragment newInstance(GarneTecBluetoothDiscoveryFragment.GarneTecOverlayStep step) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_STEP, step);
        GarneTecOverlayPageFragment overlayPageFragment = new GarneTecOverlayPageFragment();
        overlayPageFragment.setArguments(args);
        return overlayPageFragment;
    }

    /**
     * Needs onCreateView to have set the front view and back container first; the early return
     * stops a delayed flip from loading animators once the activity is gone or finishing.
     */
    public void flip() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Animator inAnimator = AnimatorInflater.loadAnimator(
                getActivity(), R.animator.card_flip_right_in);
        inAnimator.setTarget(mGarneTecBackContainer);

        Animator outAnimator = AnimatorInflater.loadAnimator(
                getActivity(), R.animator.card_flip_right_out);
        outAnimator.setTarget(mGarneTecFrontView);

        AnimatorSet flipAnimatorSet = new AnimatorSet();
        // The back container turns in while the front view turns out at the same moment, so the
        // two read as one card flipping.
        flipAnimatorSet.playTogether(inAnimator, outAnimator);
        flipAnimatorSet.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStep = (GarneTecBluetoothDiscoveryFragment.GarneTecOverlayStep) getArguments().getSerializable(EXTRA_STEP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_garnetec_overlay_page, container, false);

        // Without a container no sizes are computed and none of the views are set up, so the view
        // fields stay null.
        if (container == null) {
            Log.w("container is null, not possible to calculate height and width. skipping");
            return layout;
        }

        // Uses the layout's declared pixel sizes; with width 400 and height 300 the overlay gets
        // left padding 188 and top padding 160, since 300 * 0.535 = 160.5 is cut to 160.
        int layoutHeight = layout.getLayoutParams().height;
        int layoutWidth = layout.getLayoutParams().width;

        // overlay
        mOverlay = (TextView) layout.findViewById(R.id.tv_overlay);
        mOverlay.setPadding((int) (layoutWidth * OVERLAY_POSITION_PERCENT_X),
                (int) (layoutHeight * OVERLAY_POSITION_PERCENT_Y), 0, 0);

        // overlay number
        ScannedGarneTecBluetoothDevice device = mStep.getScannedDevice();
        // Takes the last three characters of the device name, so a name ending in 912 shows ##912;
        // the name must have at least three characters or substring throws.
        String pairingCode = device.getName().substring(device.getName().length() - 3,
                device.getName().length());
        mOverlay.setText(PREFIX_OVERLAY + pairingCode);

        mGarneTecBackView = (ImageView) layout.findViewById(R.id.iv_garnetec_back);
        mGarneTecBackContainer = layout.findViewById(R.id.container_garnetec_back);
        mGarneTecFrontView = (ImageView) layout.findViewById(R.id.iv_garnetec_front);

        mGarneTecBackView.setImageResource(mStep.getReaderType() == ReaderType.GARNETEC_AIR
                ? R.drawable.pp_setup_scan_result_back_air : R.drawable.pp_setup_scan_result_back_gmx);

        if (mStep.isShowFront()) {
            // The back starts invisible behind the front, and the flip animation brings it in.
            mGarneTecBackContainer.setAlpha(0f);

            // Air readers that advertise the lite service UUID get their own front image; every
            // other reader uses the generic front.
            if (mStep.getReaderType() == ReaderType.GARNETEC_AIR && mStep.getScannedDevice().getServiceUUID().equals(BtSmartAirTransport.AIR_LITE_SERVICE_UUID)) {
                mGarneTecFrontView.setImageResource(R.drawable.pp_setup_scan_result_front_air_lite);
            } else {
                mGarneTecFrontView.setImageResource(R.drawable.pp_setup_scan_result_front);
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flip();
                }
            }, 500);
        }

        return layout;
    }
}
