/*
 * Builds and loops an NFC tap animation. Two card images start hidden and tilted, offset right and
 * down; an off-white overlay fades in; the cards appear and snap into place behind it; the overlay
 * fades away; then the cards fly off upward one after the other. Every step is an animator with
 * its own start delay inside one AnimatorSet played together, so the delays alone set the
 * timeline. When the set ends its listener starts it again, and stopAnimation detaches that
 * listener before cancelling so the loop stops.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CardCollisionAnimationController extends CheckoutAnimationController {

    private final AnimatorSet mAnimatorSet = new AnimatorSet();

    public CardCollisionAnimationController(final Context context,
                                            final ViewGroup viewGroup,
                                            final View base) {
        super(context, viewGroup, base);
    }


    /**
     * Starts the looping NFC animation with two cards that fade in together and then leave.
     */
    private void animate() {
        // Initialize views as invisible
        final ImageView card1 = addImageView(R.drawable.vector_card_nfc_red, 0.55f);
        // The cards are added before the overlay, whose own bringToFront later places it above
        // them, so they stay hidden under the off-white layer.
        card1.bringToFront();
        card1.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.23f));
        card1.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.35f));
        card1.setAlpha(0.0f);
        card1.setRotation(-25f);

        final ImageView card2 = addImageView(R.drawable.vector_card_nfc_red, 0.55f);
        card2.bringToFront();
        card2.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.25f));
        card2.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.24f));
        card2.setAlpha(0.0f);
        card2.setRotation(-25f);

        // Configure and set animation
        ArrayList<Animator> animatorList = new ArrayList<>();

        // The overlay view must exist before the fade animators are built, because they animate
        // mFadeToWhiteView.
        addFadeToWhiteView();
        addFadeToWhiteAnim(animatorList, 0);

        // The overlay finishes fading in at 600 ms. The cards become visible at 1000 ms in a 1 ms
        // step, out of sight under the opaque overlay.
        ObjectAnimator card1FadeInAnim = CheckoutAnimUtils.fadeIn(card1).setDuration(1);
        card1FadeInAnim.setStartDelay(1000);
        animatorList.add(card1FadeInAnim);

        ObjectAnimator card2FadeInAnim = CheckoutAnimUtils.fadeIn(card2).setDuration(1);
        card2FadeInAnim.setStartDelay(1000);
        animatorList.add(card2FadeInAnim);

        AnimatorSet card1ToPosition = new AnimatorSet();
        // Single-value ofFloat animates from the property's value when the animator starts. On
        // each loop these 1 ms sets therefore snap the cards back from their exit positions to the
        // start pose.
        card1ToPosition.playTogether(ObjectAnimator
                                             .ofFloat(card1,
                                                      View.TRANSLATION_X,
                                                      ViewUtils.getPercentOfWidth(mViewGroup, 0.23f)),
                                     ObjectAnimator
                                             .ofFloat(card1,
                                                      View.TRANSLATION_Y,
                                                      ViewUtils.getPercentOfHeight(mViewGroup, 0.35f)),
                                     ObjectAnimator.ofFloat(card1, View.ROTATION, -25.0f));
        card1ToPosition.setDuration(1);
        card1ToPosition.setStartDelay(1200);
        animatorList.add(card1ToPosition);

        AnimatorSet card2ToPosition = new AnimatorSet();
        card2ToPosition.playTogether(ObjectAnimator
                                             .ofFloat(card2,
                                                      View.TRANSLATION_X,
                                                      ViewUtils.getPercentOfWidth(mViewGroup, 0.25f)),
                                     ObjectAnimator
                                             .ofFloat(card2,
                                                      View.TRANSLATION_Y,
                                                      ViewUtils.getPercentOfHeight(mViewGroup, 0.24f)),
                                     ObjectAnimator.ofFloat(card2, View.ROTATION, -25.0f));
        card2ToPosition.setDuration(1);
        card2ToPosition.setStartDelay(1000);
        animatorList.add(card2ToPosition);

        // The overlay fades out from 1500 to 2300 ms, revealing both cards in place.
        addFadeFromWhiteAnim(animatorList, 1500);

        // card2 leaves first, from 2500 to 3500 ms, moving up and right while turning to 45
        // degrees. card1 follows from 3000 to 4000 ms, moving up and left to -90 degrees, which
        // ends the cycle.
        AnimatorSet card2ExitAnim = new AnimatorSet();
        card2ExitAnim.playTogether(ObjectAnimator
                                           .ofFloat(card2,
                                                    View.TRANSLATION_X,
                                                    ViewUtils.getPercentOfWidth(mViewGroup, 0.8f)),
                                   ObjectAnimator
                                           .ofFloat(card2,
                                                    View.TRANSLATION_Y,
                                                    ViewUtils.getPercentOfWidth(mViewGroup, -1.2f)),
                                   ObjectAnimator.ofFloat(card2, View.ROTATION, 45.0f));
        card2ExitAnim.setDuration(1000);
        card2ExitAnim.setStartDelay(2500);
        card2ExitAnim.setInterpolator(new AccelerateInterpolator());
        animatorList.add(card2ExitAnim);

        AnimatorSet card1ExitAnim = new AnimatorSet();
        card1ExitAnim.playTogether(ObjectAnimator
                                           .ofFloat(card1,
                                                    View.TRANSLATION_X,
                                                    ViewUtils.getPercentOfWidth(mViewGroup, -0.8f)),
                                   ObjectAnimator
                                           .ofFloat(card1,
                                                    View.TRANSLATION_Y,
                                                    ViewUtils.getPercentOfWidth(mViewGroup, -1.2f)),
                                   ObjectAnimator.ofFloat(card1, View.ROTATION, -90.0f));
        card1ExitAnim.setDuration(1000);
        card1ExitAnim.setStartDelay(3000);
        card1ExitAnim.setInterpolator(new AccelerateInterpolator());
        animatorList.add(card1ExitAnim);

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarts the whole timeline on every end, including the end that cancel
                // delivers, which is why stopAnimation removes the listener first.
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

    /**
     * @param ignored not used by this implementation
     */
    @Override
    public void startAnimation(List<String> ignored) {
        animate();
    }

    @Override
    public void stopAnimation() {
        // Listeners are removed first because cancel also delivers onAnimationEnd, which would
        // otherwise start the set again.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }
}
