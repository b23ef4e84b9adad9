/*
 * Picks one animation controller per server-supplied animation type, starts it with the
 * animation's options, and later tears it down by fading out every child of the shared view group
 * except the base reader view. The single controller reference is the running flag: animate
 * refuses to start while it is set, and notifyStopListeners clears it once the fade-out ends or
 * nothing needed fading. Stop requests that arrive while a stop is already in progress only queue
 * their listener, so every pending listener is called once, when the single teardown completes.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.serverdriven.model.Animation;
import com.fenvevo.merchant.util.CheckoutAnimUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to create and stop server driven animations.
 * All Animation Controllers extend the CheckoutAnimationController.
 */

public class CheckoutAnimationManager {

    /**
     * Type strings compared against Animation.getType() in animate; any other value is logged and
     * rejected.
     */
    public static final String TYPE_CARD_COLLISION = "card_collision";
    public static final String TYPE_CARD_INSERTION = "card_insertion";
    public static final String TYPE_PIN_ENTRY = "pin_entry";
    public static final String TYPE_PROCESSING = "processing";
    public static final String TYPE_DOUBLE_TAP = "double_tap";

    /**
     * Option strings handed on to a controller's startAnimation; only
     * InsertCardAnimationController switches on them here.
     */
    public static final String OPTION_TAP = "tap";
    public static final String OPTION_DIP = "dip";
    public static final String OPTION_SWIPE = "swipe";

    public boolean mIsStopping;
    private CheckoutAnimationController mCheckoutAnimationController;
    /**
     * Collects listeners across overlapping stop calls; emptied after each notification round.
     */
    private List<AnimationStopListener> mStopListeners = new ArrayList<>();
    private final ViewGroup mViewGroup;
    private final View mBaseReaderView;
    private final Context mContext;

    public interface AnimationStopListener {
        void onStopComplete(boolean success);
    }

    public CheckoutAnimationManager(final Context context, final ViewGroup viewGroup, View baseReaderView) {
        mViewGroup = viewGroup;
        mBaseReaderView = baseReaderView;
        mContext = context;
    }

    /**
     * Use this method to start the animation.
     */
    public boolean animate(final Animation animation) {
        // Only one controller may exist at a time, so callers must stop the current one and wait
        // for notifyStopListeners before animating again, or this throws.
        if (mCheckoutAnimationController != null) {
            throw new IllegalStateException("Can not start animation, animation already in progress");
        }

        switch (animation.getType()) {
            case TYPE_CARD_INSERTION:
                mCheckoutAnimationController = new InsertCardAnimationController(mContext, mViewGroup, mBaseReaderView);
                break;
            case TYPE_PROCESSING:
                mCheckoutAnimationController = new ProcessingAnimationController(mContext, mViewGroup, mBaseReaderView);
                break;
            case TYPE_PIN_ENTRY:
                mCheckoutAnimationController = new PinEntryAnimationController(mContext, mViewGroup, mBaseReaderView);
                break;
            case TYPE_DOUBLE_TAP:
                mCheckoutAnimationController = new DoubleTapAnimationController(mContext, mViewGroup, mBaseReaderView);
                break;
            case TYPE_CARD_COLLISION:
                mCheckoutAnimationController = new CardCollisionAnimationController(mContext, mViewGroup, mBaseReaderView);
                break;
            // Unknown types leave mCheckoutAnimationController null, so isShowingAnimation stays
            // false and a later animate call is still allowed.
            default:
                Log.e("Unknown animation " + animation.getType());
                return false;
        }

        // The options list is passed unchanged; InsertCardAnimationController reads its first
        // element, so an empty list throws there.
        mCheckoutAnimationController.startAnimation(animation.getOptions());

        return true;
    }

    /**
     * Call this method if you want to know if an animation is currently running.
     */
    public boolean isShowingAnimation() {
        // Stays true through the whole stop fade-out, because the reference is only cleared in
        // notifyStopListeners.
        return mCheckoutAnimationController != null;
    }

    public void notifyStopListeners() {
        // Controller and stopping flag are reset before listeners run, so a listener may start a
        // new animation from its callback.
        mCheckoutAnimationController = null;
        mIsStopping = false;
        // Puts the reader image back on top of anything left in the group, since controllers bring
        // other views forward.
        mBaseReaderView.bringToFront();
        // Iterates from the newest listener down: the most recently added one receives false and
        // every earlier one true; with A, B, C added in that order, C gets false, then B and A get
        // true.
        for (int i = mStopListeners.size() - 1; i >= 0; i--) {
            if (i == mStopListeners.size() - 1) {
                mStopListeners.get(i).onStopComplete(false);
            } else {
                mStopListeners.get(i).onStopComplete(true);
            }
        }
        mStopListeners.clear();
    }

    /**
     * Use stop animation to stop your animation. This will cancel/remove your animation.
     * Calls your implementation of {@link AnimationStopListener} stopListener when the view is removed or the animation is stopped.
     */
    public synchronized void stopAnimation(@Nullable final AnimationStopListener stopListener) {

        // A null listener still triggers the stop; it just is not notified.
        if (stopListener != null) {
            mStopListeners.add(stopListener);
        }

        // A stop already in flight will notify this listener too when its fade-out ends, so no
        // second teardown is started.
        if (mIsStopping) {
            return;
        }
        mIsStopping = true;

        // The controller may be null when nothing is running; the fade-out below still runs over
        // any leftover children.
        if (mCheckoutAnimationController != null) {
            mCheckoutAnimationController.stopAnimation();
        }

        final List<Animator> animators = new ArrayList<>();

        for (int i = 0; i < mViewGroup.getChildCount(); i++) {
            final View child = mViewGroup.getChildAt(i);
            // Every other child fades from its current alpha to 0, with
            // CheckoutAnimUtils.addRemoveViewListener attached to that same animator.
            if (child.getId() != mBaseReaderView.getId()) {
                final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(child, View.ALPHA, child.getAlpha(), 0);
                alphaAnim.setInterpolator(new DecelerateInterpolator());
                animators.add(alphaAnim);
                CheckoutAnimUtils.addRemoveViewListener(child, alphaAnim);
            } else {
                // The base reader view is faded back to full opacity only when a controller left
                // it partly transparent, as DoubleTapAnimationController does.
                if (child.getAlpha() != 1) {
                    final ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(child, View.ALPHA, child.getAlpha(), 1);
                    alphaAnim.setInterpolator(new DecelerateInterpolator());
                    animators.add(alphaAnim);
                }
            }
        }

        // With nothing to animate (an empty group, or only a fully opaque base view) listeners are
        // notified synchronously before returning.
        if (animators.size() == 0) {
            notifyStopListeners();
            return;
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();

        // The end of the combined fade is the single point where a stop finishes.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                notifyStopListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }
}
