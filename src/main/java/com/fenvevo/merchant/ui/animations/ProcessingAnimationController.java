/*
 * Shows four small dots in a row near the bottom of the container, coloured by the first option.
 * They fade in once and then bump one after another in a repeating wave. mAnimatorSet plays the
 * fade-in set together with mLoopSet. A listener on mLoopSet calls start on it again whenever it
 * ends. stopAnimation strips both sets' listeners before cancelling them, so no end callback
 * restarts anything.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.List;

public class ProcessingAnimationController extends CheckoutAnimationController {

    private final AnimatorSet mAnimatorSet = new AnimatorSet();

    /**
     * Carries only the bump wave, so it can be restarted without replaying the fade-in.
     */
    private final AnimatorSet mLoopSet = new AnimatorSet();

    public ProcessingAnimationController(Context context, ViewGroup viewGroup, View backgroundImage) {
        super(context, viewGroup, backgroundImage);
    }

    /**
     * Adds a dot with the given drawable, sized through ViewUtils with 0.025 and offset by the
     * ViewUtils amounts for the given fractions. Unlike the PIN stars, its alpha is not set here.
     */
    private ImageView addLed(int ledType, float pctXPos, float pctYPos) {
        AppCompatImageView item = new AppCompatImageView(mContext);
        mViewGroup.addView(item);
        item.setImageResource(ledType);
        ViewUtils.resizeImageView(item, 0.025f);
        item.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, pctXPos));
        item.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, pctYPos));
        return item;
    }

    /**
     * "dip" and "swipe" share the grey drawable and "tap" uses blue. Any other value throws
     * IllegalStateException, and a null option throws NullPointerException from the string switch.
     */
    private void animate(String option) {
        int ledType;
        switch (option) {
            case "dip":
            case "swipe":
                ledType = R.drawable.vector_circle_grey;
                break;

            case "tap":
                ledType = R.drawable.vector_circle_blue;
                break;

            default:
                throw new IllegalStateException("Unknown option" + option);
        }

        // The x fractions step by 0.095 from 0.344 to 0.629 on the same y, giving evenly spaced
        // dots.
        ImageView t1 = addLed(ledType, 0.344f, 0.82f);
        ImageView t2 = addLed(ledType, 0.439f, 0.82f);
        ImageView t3 = addLed(ledType, 0.53400004f, 0.82f);
        ImageView t4 = addLed(ledType, 0.629f, 0.82f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(CheckoutAnimUtils.fadeIn(t1).setDuration(400),
                CheckoutAnimUtils.fadeIn(t2).setDuration(400),
                CheckoutAnimUtils.fadeIn(t3).setDuration(400),
                CheckoutAnimUtils.fadeIn(t4).setDuration(400));

        // Delays of 0, 100, 200 and 300 ms ripple the bump left to right. Each bump takes 400 ms,
        // so one pass ends at 700 ms.
        mLoopSet.playTogether(bump(t1, 0), bump(t2, 100), bump(t3, 200), bump(t4, 300));
        // Restart the loop set when it ends so the bumping repeats
        mLoopSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLoopSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mAnimatorSet.playTogether(set, mLoopSet);

        mAnimatorSet.start();
    }

    /**
     * Grows the view to 1.4 over 200 ms after delay, then shrinks it back over the next 200 ms.
     * With delay 300 it grows from 300 to 500 ms and shrinks from 500 to 700 ms.
     */
    private AnimatorSet bump(View view, int delay) {
        AnimatorSet set1 = new AnimatorSet().setDuration(200);
        set1.setStartDelay(delay);
        set1.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator growX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.4f);
        ObjectAnimator growY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.4f);
        set1.playTogether(growX, growY);

        AnimatorSet set2 = new AnimatorSet().setDuration(200);
        set2.setStartDelay(delay + 200);
        set2.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.4f, 1f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.4f, 1f);
        set2.playTogether(shrinkX, shrinkY);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(set1, set2);
        return set;
    }

    @Override
    public void startAnimation(List<String> options) {
        // Only the first option is read; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        animate(options.get(0));
    }

    @Override
    public void stopAnimation() {
        mLoopSet.removeAllListeners();
        mLoopSet.cancel();
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }
}
