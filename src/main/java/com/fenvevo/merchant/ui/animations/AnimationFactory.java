package com.fenvevo.merchant.ui.animations;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

/**
 * Flips a ViewAnimator to its next page like a card turning over: the shown page narrows to an
 * edge and the next page widens from it.
 */
public final class AnimationFactory {

    private static final long HALF_FLIP_MS = 200;

    public enum FlipDirection {
        LEFT_RIGHT
    }

    private AnimationFactory() {
    }

    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        out.setDuration(HALF_FLIP_MS);
        Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        in.setDuration(HALF_FLIP_MS);
        in.setStartOffset(HALF_FLIP_MS);
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }
}
