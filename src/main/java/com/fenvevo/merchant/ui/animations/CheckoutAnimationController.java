/*
 * Base for checkout animations drawn in a shared container around a base view. Subclasses add
 * image views, create the full-size off-white overlay with addFadeToWhiteView, and then collect
 * fade animators for that overlay into their own animator list. The overlay has to exist before
 * the fade helpers run, because both target it. removeViews clears the container back to the base
 * view.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CheckoutAnimationController {

    protected final Context mContext;
    protected ViewGroup mViewGroup;
    protected final View mBaseImageView;
    /**
     * Null until addFadeToWhiteView runs; it is the only view the two fade helpers animate.
     */
    private View mFadeToWhiteView;

    public CheckoutAnimationController(final Context context,
                                       final ViewGroup viewGroup,
                                       final View base) {
        mContext = context;
        mViewGroup = viewGroup;
        mBaseImageView = base;
    }

    protected void addFadeFromWhiteAnim(final ArrayList<Animator> animator, final int startDelay) {
        // Fades the overlay from opaque to clear over 800 ms, speeding up toward the end.
        ObjectAnimator fadeFromWhiteAnim = ObjectAnimator.ofFloat(mFadeToWhiteView,
                                                                  View.ALPHA,
                                                                  1.0f,
                                                                  0.0f);

        fadeFromWhiteAnim.setInterpolator(new AccelerateInterpolator());
        fadeFromWhiteAnim.setStartDelay(startDelay);
        fadeFromWhiteAnim.setDuration(800);

        animator.add(fadeFromWhiteAnim);
    }

    protected void addFadeToWhiteAnim(final List<Animator> animatorList, final int startDelay) {
        // Fades the overlay in over 600 ms, slowing as it nears full opacity.
        ObjectAnimator fadeToWhiteAnim = ObjectAnimator.ofFloat(mFadeToWhiteView,
                                                                View.ALPHA,
                                                                0.0f,
                                                                1.0f);
        fadeToWhiteAnim.setStartDelay(startDelay);
        fadeToWhiteAnim.setDuration(600);
        fadeToWhiteAnim.setInterpolator(new DecelerateInterpolator());

        animatorList.add(fadeToWhiteAnim);
    }

    protected void addFadeToWhiteView() {
        mFadeToWhiteView = new View(mContext);
        mViewGroup.addView(mFadeToWhiteView);
        // Brought to the front so it covers every view added before it.
        mFadeToWhiteView.bringToFront();
        mFadeToWhiteView.setBackgroundColor(mContext.getResources()
                                                    .getColor(R.color.sumup_off_white));

        // Sized to the whole container through the parent's default layout params. It starts at
        // alpha 0, so it stays invisible until a fade-to-white animator runs.
        mFadeToWhiteView.getLayoutParams().width = ViewUtils.getPercentOfWidth(mViewGroup, 1f);
        mFadeToWhiteView.getLayoutParams().height = ViewUtils.getPercentOfHeight(mViewGroup, 1f);
        mFadeToWhiteView.setAlpha(0);
    }

    protected ImageView addImageView(final int drawableId, float sizeProportion) {
        ImageView imageView = new AppCompatImageView(mContext);
        // No position rule is set here; subclasses place the view with translations.
        mViewGroup.addView(imageView);

        imageView.setImageResource(drawableId);

        ViewUtils.resizeImageView(imageView, sizeProportion);
        return imageView;
    }

    protected void removeViews() {
        // Iterate backwards so removals do not shift unvisited children
        for (int i = mViewGroup.getChildCount() - 1; i >= 0; i--) {

            // The comparison is by id, so any child that shares the base view's id also stays.
            if (mViewGroup.getChildAt(i).getId() != mBaseImageView.getId()) {
                mViewGroup.removeViewAt(i);
            }
        }
    }

    public abstract void startAnimation(List<String> umbretellaInIds);

    public abstract void stopAnimation();
}
