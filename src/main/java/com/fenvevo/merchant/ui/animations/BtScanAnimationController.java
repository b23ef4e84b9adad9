/*
 * Runs a looping Bluetooth-scan animation inside a RelativeLayout: three ring images expand and
 * fade from the centre, staggered evenly across one expansion period, under a static ring and a
 * Bluetooth icon. init must run first, because it stores the container and creates the main-thread
 * Handler that schedules every ring. Each ring replays itself on end while mIsScanRunning is set.
 * stopScanAnimation only clears that flag, so rings finish their current cycle and the added views
 * stay in the container.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

import javax.inject.Inject;

public class BtScanAnimationController {

    private static final int RING_EXPAND_DURATION = 2000;
    private static final int NUM_OF_RINGS = 3;
    private Handler mHandler;
    private boolean mIsScanRunning;
    private ViewGroup mViewGroup;

    /**
     * Read once at construction from CoreState; it supplies the Handler's looper and is used to
     * create the image views.
     */
    private Context mContext = CoreState.Instance().getContext();

    @Inject
    public BtScanAnimationController() {
    }

    public void init(ViewGroup viewGroup) {
        mViewGroup = viewGroup;
        mHandler = new Handler(mContext.getMainLooper());
    }

    private void expandAndFade(final View imageView) {
        // Local despite the m prefix; the listener captures it so it can restart this same ring.
        final AnimatorSet mAnimatorSet = new AnimatorSet();

        ObjectAnimator fadeObjectAnimator = ObjectAnimator.ofFloat(imageView,
                                                                   View.ALPHA,
                                                                   0.8f,
                                                                   0.0f);
        fadeObjectAnimator.setInterpolator(new AccelerateInterpolator());
        fadeObjectAnimator.setDuration(RING_EXPAND_DURATION);

        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.setDuration(RING_EXPAND_DURATION);
        // Grows each ring to 1.55 times its size while its alpha falls from 0.8 to 0 over the same
        // 2000 ms.
        scaleAnimatorSet.playTogether(ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1.0f, 1.55f),
                                      ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1.0f, 1.55f));

        mAnimatorSet.playTogether(fadeObjectAnimator, scaleAnimatorSet);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                if (!mIsScanRunning) {
                    return;
                }
                // The restart is posted to the main looper rather than called inside the end
                // callback. Once the flag is false, the ring stays faded at alpha 0.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAnimatorSet.start();
                    }
                });
            }
        });

        mAnimatorSet.start();
    }

    private void startRingWithDelay(final View imageView, int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                expandAndFade(imageView);
            }
        }, delay);
    }

    protected ImageView addCenteredImageView(int resourceId, float imageSizeModifier) {

        AppCompatImageView imageView = new AppCompatImageView(mContext);

        mViewGroup.addView(imageView);

        // addView without params gives the parent's default LayoutParams, so this cast needs
        // mViewGroup to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        imageView.setLayoutParams(lp);
        imageView.setImageResource(resourceId);

        ViewUtils.resizeImageView(imageView, imageSizeModifier);
        return imageView;
    }

    public void startScanAnimation() {
        mIsScanRunning = true;
        // 2000 / 3 = 666 ms, giving start delays of 0, 666 and 1332 ms.
        final int ringDelay = RING_EXPAND_DURATION / NUM_OF_RINGS;
        for (int i = 0; i < NUM_OF_RINGS; i++) {
            ImageView imageView = addCenteredImageView(R.drawable.vector_circle_blue, 0.8f);

            final int delay = ringDelay * i;

            startRingWithDelay(imageView, delay);
        }
        // Added after the rings, so this static circle, and then the icon, are drawn above them.
        addCenteredImageView(R.drawable.vector_circle_blue, 0.8f);
        addCenteredImageView(R.drawable.bt_icon, 0.15f);
    }

    public void stopScanAnimation() {
        mIsScanRunning = false;
    }
}
