/*
 * Loops a two-pose phone tap animation over the base reader image until stopped. One AnimatorSet
 * holds every step, each with an absolute start delay from the set's start, so timing is read from
 * the delays: the base-class fade-to-white helper runs at 0, the phone appears at 1000 ms while
 * the reader is hidden, fade-from-white runs at 1500 and fade-to-white again at 3000, then at 4000
 * the phone is tilted and enlarged while the reader returns, and from 5000 it scales back over 400
 * ms. The end listener restarts the set after a 500 ms delay; stopAnimation removes that listener
 * before cancelling so the loop ends.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class DoubleTapAnimationController extends CheckoutAnimationController {

    /**
     * Created once per controller and reused for every loop pass, so stopAnimation always reaches
     * the running set.
     */
    private final AnimatorSet mAnimatorSet = new AnimatorSet();

    public DoubleTapAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
        super(context, viewGroup, baseImageView);
    }

    private void animate() {
        final ImageView imageView = addImageView(R.drawable.vector_phone, 0.9f);

        // Offsets of 5% of the group's width and height place the phone slightly right of and
        // below its default position.
        imageView.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.05f));
        imageView.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.05f));
        // Starts invisible; it only appears when fadeInAnim fires at 1000 ms.
        imageView.setAlpha(0.f);

        final ArrayList<Animator> animatorList = new ArrayList<>();

        addFadeToWhiteView();
        addFadeToWhiteAnim(animatorList, 0);

        // A 1 ms duration makes this step an instant switch at its start delay, as with the other
        // 1 ms steps below.
        final ObjectAnimator fadeInAnim = CheckoutAnimUtils.fadeIn(imageView).setDuration(1);
        fadeInAnim.setStartDelay(1000);
        animatorList.add(fadeInAnim);

        final AnimatorSet setDefs = new AnimatorSet();

        // Restores scale 1 and rotation 0 at 1000 ms; on later passes this undoes the -30 degree
        // rotation left from the previous pass, which tapSetEnd does not reset.
        setDefs.playTogether(
                ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1f),
                ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1f),
                ObjectAnimator.ofFloat(imageView, View.ROTATION, 0f)
        );
        setDefs.setDuration(1);
        setDefs.setStartDelay(1000);

        animatorList.add(setDefs);

        // Hides the reader image while the phone is shown; fadeInAnim2 brings it back at 4000 ms.
        final ObjectAnimator fadeOutAnim = CheckoutAnimUtils.fadeOut(mBaseImageView).setDuration(1);
        fadeOutAnim.setStartDelay(1000);
        animatorList.add(fadeOutAnim);

        addFadeFromWhiteAnim(animatorList, 1500);
        addFadeToWhiteAnim(animatorList, 3000);

        final AnimatorSet tap2Set = new AnimatorSet();
        tap2Set.playTogether(
                ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1.2f),
                ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1.2f),
                ObjectAnimator.ofFloat(imageView, View.ROTATION, -30f)
        );
        tap2Set.setDuration(1);

        // Second pose: 1.2x scale and -30 degree rotation applied instantly at 4000 ms.
        tap2Set.setStartDelay(4000);

        animatorList.add(tap2Set);

        final ObjectAnimator fadeInAnim2 = CheckoutAnimUtils.fadeIn(mBaseImageView).setDuration(1);
        fadeInAnim2.setStartDelay(4000);
        animatorList.add(fadeInAnim2);

        addFadeFromWhiteAnim(animatorList, 4000);

        final AnimatorSet tapSetEnd = new AnimatorSet();
        animatorList.add(tapSetEnd);
        // Eased 400 ms return from 1.2x to 1x scale, starting at 5000 ms.
        tapSetEnd.setDuration(400);
        tapSetEnd.setStartDelay(5000);
        tapSetEnd.setInterpolator(new AccelerateDecelerateInterpolator());

        tapSetEnd.playTogether(
                ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1.2f, 1f),
                ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1.2f, 1f)
        );

        // All steps play together, so their order comes only from each start delay, not from list
        // order.
        mAnimatorSet.playTogether(animatorList);
        // Restart the whole sequence after a short pause so it loops
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The 500 ms delay set here applies to this and every later restart; the first
                // pass starts without it.
                mAnimatorSet.setStartDelay(500);
                mAnimatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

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
        // Listeners are removed first so the end callback fired by cancel cannot restart the loop.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }
}
