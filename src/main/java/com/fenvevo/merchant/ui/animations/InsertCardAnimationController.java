/*
 * Shows one card-presentation animation per option (tap, dip or swipe) and cycles through the
 * supplied options without end. startAnimation plays the first option; the shared end listener
 * advances a wrapping index, calls removeViews and calls animate again with itself as listener, so
 * each pass builds fresh views and a fresh AnimatorSet kept in mAnimatorSet. Each animate method
 * adds views to the shared group, queues animators with absolute start delays and plays them
 * together. stopAnimation acts on whichever set is current, removing the cycling listener before
 * cancelling so no next pass is scheduled.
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
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class InsertCardAnimationController extends CheckoutAnimationController {

    /**
     * Size fraction passed to addImageView for the dip and swipe cards; the tap card uses
     * 0.65000004f instead.
     */
    static final float CARD_SIZE_PERCENT = 0.55f;

    /**
     * Null until the first animate call, so stopAnimation relies on startAnimation having run.
     */
    private AnimatorSet mAnimatorSet;

    public InsertCardAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
        super(context, viewGroup, baseImageView);
    }

    /**
     * Adds a blue led flash for the air tap. The coordinates are given as fractions of the view group (x/y).
     */
    private void addLed(final ArrayList<Animator> animatorList, final float x, final float y, final int startDelay) {
        // Each call adds a new view to the group; they accumulate until the next pass calls
        // removeViews.
        final AppCompatImageView led = new AppCompatImageView(mContext);

        mViewGroup.addView(led);
        led.setImageResource(R.drawable.vector_circle_blue);
        ViewUtils.resizeImageView(led, 0.03f);
        led.setAlpha(0);
        led.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, x));
        led.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, y));

        // Each LED fades in over 200 ms at its own delay but all fade out at 1800 ms, so the first
        // (700) stays fully lit 900 ms and the last (1150) only 450 ms.
        final ObjectAnimator fadeInAnim = CheckoutAnimUtils.fadeIn(led).setDuration(200);
        fadeInAnim.setStartDelay(startDelay);
        animatorList.add(fadeInAnim);

        final ObjectAnimator fadeOutAnim = CheckoutAnimUtils.fadeOut(led).setDuration(200);
        fadeOutAnim.setStartDelay(1800);
        animatorList.add(fadeOutAnim);
    }

    private void animateAirDip() {
        final ArrayList<Animator> animatorList = new ArrayList<>();
        final ImageView cardView = getCardView(R.drawable.vector_card_nfc);

        // Raises the reader image above the newly added card in drawing order.
        mBaseImageView.bringToFront();
        cardView.setRotation(270f);
        // x is 22.5% of the width; y starts half a group height above the group's top.
        cardView.setX(ViewUtils.getPercentOfWidth(mViewGroup, 0.225f));
        cardView.setY(ViewUtils.getPercentOfHeight(mViewGroup, -0.5f));

        // The single-value form animates translationY from its current value, set indirectly by
        // setY above, to 12% of the group height over 1200 ms.
        final ObjectAnimator translateAnim = ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y,
                ViewUtils.getPercentOfHeight(mViewGroup, 0.12f)).setDuration(1200);
        animatorList.add(translateAnim);
        translateAnim.setInterpolator(new DecelerateInterpolator(2f));
        final ObjectAnimator f = CheckoutAnimUtils.fadeOut(cardView).setDuration(400);
        animatorList.add(f);
        // Fade-out begins 500 ms after the drop ends (1700 vs 1200 ms) and finishes at 2100 ms,
        // ending the pass.
        f.setStartDelay(1700);

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    private void animateSwipe() {
        final ArrayList<Animator> animatorList = new ArrayList<>();
        final ImageView cardView = getCardView(R.drawable.vector_card_mag);

        mBaseImageView.bringToFront();

        cardView.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.05f));
        cardView.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.13f));

        final ObjectAnimator fadeInAnim = CheckoutAnimUtils.fadeIn(cardView).setDuration(400);
        animatorList.add(fadeInAnim);

        // Starts at 250 ms, while the 400 ms fade-in is still running, and moves the card from 5%
        // to 40% of the width by 750 ms.
        final ObjectAnimator translateAnim = ObjectAnimator.ofFloat(cardView, View.TRANSLATION_X,
                ViewUtils.getPercentOfWidth(mViewGroup, 0.40f)).setDuration(500);
        animatorList.add(translateAnim);
        translateAnim.setInterpolator(new DecelerateInterpolator(2f));
        translateAnim.setStartDelay(250);

        final ObjectAnimator fadeOutAnim = CheckoutAnimUtils.fadeOut(cardView).setDuration(400);
        animatorList.add(fadeOutAnim);
        // Fade-out runs from 1000 to 1400 ms, ending the pass.
        fadeOutAnim.setStartDelay(1000);

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    private ImageView getCardView(final int resId) {
        return addImageView(resId, CARD_SIZE_PERCENT);
    }

    public void animate(final String option, final Animator.AnimatorListener listener) {
        // A new set per pass, so listeners on the previous pass's set are not carried over; only
        // the one passed in is attached.
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.addListener(listener);

        switch (option) {
            case CheckoutAnimationManager.OPTION_TAP:
                animateAirTap();
                break;
            case CheckoutAnimationManager.OPTION_DIP:
                animateAirDip();
                break;
            case CheckoutAnimationManager.OPTION_SWIPE:
                animateSwipe();
                break;
            default:
                // An unknown option throws here, either on the first pass or later when the cycle
                // reaches it.
                throw new IllegalStateException("Option not implemented " + option);
        }
    }

    /**
     * Air Tap Animation
     */
    public void animateAirTap() {
        final ArrayList<Animator> animatorList = new ArrayList<>();
        // Added before the LEDs, so it is pushed to the front here and again after they are added.
        final ImageView imageView = addImageView(R.drawable.vector_card_nfc, 0.65000004f);

        imageView.bringToFront();
        imageView.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.28f));
        imageView.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.28f));

        imageView.setRotation(-25);

        final ObjectAnimator fadeInAnim = CheckoutAnimUtils.fadeIn(imageView).setDuration(700);
        animatorList.add(fadeInAnim);

        final AnimatorSet scaleSet = new AnimatorSet();
        animatorList.add(scaleSet);
        scaleSet.setDuration(400);
        // Shrinks the card from 1 to 0.8 between 400 and 800 ms, overlapping the end of the 700 ms
        // fade-in.
        scaleSet.setStartDelay(400);
        scaleSet.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleSet.playTogether(
                ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1f, 0.8f),
                ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1f, 0.8f)
        );

        // Four LEDs at 81% of the height, spaced 0.095 of the width apart and lit at 150 ms
        // intervals.
        addLed(animatorList, 0.340f, 0.81f, 700);
        addLed(animatorList, 0.435f, 0.81f, 850);
        addLed(animatorList, 0.530f, 0.81f, 1000);
        addLed(animatorList, 0.625f, 0.81f, 1150);

        // The LEDs were added after the card and draw above it; bringing the card forward again
        // keeps it on top.
        imageView.bringToFront();
        final ObjectAnimator f = CheckoutAnimUtils.fadeOut(imageView);
        animatorList.add(f);
        f.setDuration(400);
        // Fade-out from 2000 to 2400 ms ends this pass, after every LED has faded out at 1800 to
        // 2000 ms.
        f.setStartDelay(2000);

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    @Override
    public void startAnimation(final List<String> options) {

        // Cycles through the given options, one after another
        final Animator.AnimatorListener endListener = new Animator.AnimatorListener() {

            // Starts at 0, matching the first option played below, and persists across passes
            // because the same listener instance is passed to every animate call.
            private int mIndex;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Wraps back to the start: with options [tap, dip] the index goes 1, 0, 1 and so
                // on; with a single option the same one repeats.
                mIndex = (mIndex + 1) % options.size();
                // Clears the views of the pass that just ended before the next pass adds its own.
                removeViews();
                animate(options.get(mIndex), this);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };

        // options must be non-empty; get(0) throws IndexOutOfBoundsException otherwise.
        animate(options.get(0), endListener);
    }

    @Override
    public void stopAnimation() {
        // Removing the listener first keeps the end callback fired by cancel from starting the
        // next option.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }
}
