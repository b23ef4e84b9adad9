/*
 * Plays a looping demo of PIN entry on top of the container from the base class. Five translucent
 * circles pop up half a second apart, each growing and then fading. Four stars fade in along one
 * row, each 300 ms after one of the first four circles. All views and animators are built once
 * into one shared AnimatorSet, and a listener restarts that set each time it ends. stopAnimation
 * removes that listener before cancelling, because cancelling also reports an end and would
 * otherwise restart the loop.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PinEntryAnimationController extends CheckoutAnimationController {

    /**
     * Holds every circle and star animator side by side, and is restarted as a whole for each
     * loop.
     */
    private final AnimatorSet mAnimatorSet = new AnimatorSet();

    public PinEntryAnimationController(Context context, ViewGroup viewGroup, View backgroundImage) {
        super(context, viewGroup, backgroundImage);
    }

    /**
     * Adds a hidden star (alpha 0) to the container, sized through ViewUtils with 0.08 and offset
     * by the ViewUtils amounts for the given width and height fractions.
     */
    private ImageView addStar(float pctXPos, float pctYPos) {
        AppCompatImageView item = new AppCompatImageView(mContext);
        mViewGroup.addView(item);
        item.setImageResource(R.drawable.vector_star);
        ViewUtils.resizeImageView(item, 0.08f);
        item.setAlpha(0f);
        item.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, pctXPos));
        item.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, pctYPos));
        item.setAlpha(0f);

        return item;
    }

    /**
     * Fades the star fully in over 200 ms after startDelay, then fades it out on a fixed schedule
     * shared by all stars.
     */
    private void addStarAnim(ArrayList<Animator> list, ImageView starImageView, int startDelay) {

        ObjectAnimator oa = ObjectAnimator.ofFloat(starImageView, View.ALPHA, 0f, 1f).setDuration(200);
        oa.setInterpolator(new AccelerateInterpolator());
        oa.setStartDelay(startDelay);
        list.add(oa);

        // Starts at 2400 ms whatever startDelay is, and from full alpha, so every star fades out
        // over the same 2400–2800 ms window. The star delayed 1800 ms,
        // for example, is fully shown at 2000 ms and disappears with the others.
        oa = ObjectAnimator.ofFloat(starImageView, View.ALPHA, 1f, 0.0f);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.setDuration(400);
        oa.setStartDelay(2400);
        list.add(oa);
    }

    /**
     * Fades the circle to half alpha over 400 ms while it grows from 0.2 to full scale over 800
     * ms. A fade-out from startDelay+400 lasting 400 ms then reaches zero just as growth ends.
     * With delay 2000 the circle is visible from 2000 to 2800 ms.
     */
    private void addTouchAnim(ArrayList<Animator> list, ImageView touchImageView, int startDelay) {

        ObjectAnimator oa = ObjectAnimator.ofFloat(touchImageView, View.ALPHA, 0f, 0.5f).setDuration(400);
        oa.setInterpolator(new AccelerateInterpolator());
        oa.setStartDelay(startDelay);
        list.add(oa);

        AnimatorSet set = new AnimatorSet();
        list.add(set);
        // The set's duration and interpolator are applied to both scale animators, so X and Y grow
        // in step.
        set.setDuration(800);
        set.setStartDelay(startDelay);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator growX = ObjectAnimator.ofFloat(touchImageView, View.SCALE_X, 0.2f, 1f);
        ObjectAnimator growY = ObjectAnimator.ofFloat(touchImageView, View.SCALE_Y, 0.2f, 1f);
        set.playTogether(growX, growY);

        oa = ObjectAnimator.ofFloat(touchImageView, View.ALPHA, 0.5f, 0.0f);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.setDuration(400);
        oa.setStartDelay(startDelay + 400);
        list.add(oa);

    }

    private ImageView addTouchPoint(float pctXPos, float pctYPos) {
        AppCompatImageView item = new AppCompatImageView(mContext);
        mViewGroup.addView(item);
        item.setImageResource(R.drawable.vector_circle_blue);

        ViewUtils.resizeImageView(item, 0.10f);
        item.setAlpha(0f);
        item.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, pctXPos));
        item.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, pctYPos));
        item.setAlpha(0f);

        return item;

    }

    /**
     * The last circle (2000+800) and the star fade-out (2400+400) both end at 2800 ms, so one loop
     * lasts 2800 ms. Each call adds nine new views to the container.
     */
    private void animate() {
        ArrayList<Animator> animators = new ArrayList<>();

        ImageView t1 = addTouchPoint(0.305f, 0.525f);
        addTouchAnim(animators, t1, 0);

        ImageView t2 = addTouchPoint(0.495f, 0.53f);
        addTouchAnim(animators, t2, 500);

        ImageView t3 = addTouchPoint(0.40f, 0.59f);
        addTouchAnim(animators, t3, 1000);

        ImageView t4 = addTouchPoint(0.40f, 0.73f);
        addTouchAnim(animators, t4, 1500);

        ImageView t5 = addTouchPoint(0.595f, 0.66f);
        addTouchAnim(animators, t5, 2000);

        ImageView s1 = addStar(0.34f, 0.415f);
        addStarAnim(animators, s1, 300);

        ImageView s2 = addStar(0.42f, 0.415f);
        addStarAnim(animators, s2, 800);

        ImageView s3 = addStar(0.50f, 0.415f);
        addStarAnim(animators, s3, 1300);

        ImageView s4 = addStar(0.58f, 0.415f);
        addStarAnim(animators, s4, 1800);

        mAnimatorSet.playTogether(animators);

        // Restart the set when it ends so the animation loops
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting from the end callback is what makes the demo repeat.
                mAnimatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mAnimatorSet.start();
    }

    @Override
    public void startAnimation(List<String> options) {
        animate();
    }

    @Override
    public void stopAnimation() {
        // Listeners must go first: cancel fires onAnimationEnd, which would call start again.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }
}
