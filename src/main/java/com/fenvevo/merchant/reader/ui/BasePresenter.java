/*
 * Presenter base that holds its view through a WeakReference and hands it out only while it is
 * still usable. attach must run before getActiveView, because the reference field is null until
 * then. getActiveView returns null when the view has been collected, is a finishing or destroyed
 * Activity, or is a Fragment that is not added.
 */
package com.fenvevo.merchant.reader.ui;

import android.app.Activity;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class BasePresenter<ViewType extends BaseView> {
    private WeakReference<ViewType> mViewReference;

    public void attach(ViewType view) {
        this.mViewReference = new WeakReference<>(view);
    }

    public ViewType getActiveView() {
        ViewType view = this.mViewReference.get();
        if (view == null) {
            return null;
        }
        if (view instanceof Activity) {
            Activity activity = (Activity) view;
            if (activity.isFinishing()) {
                String.format("Activity %s is finishing.", activity.getClass().getCanonicalName());
                return null;
            } else if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                String.format("Activity %s is destroyed.", activity.getClass().getCanonicalName());
                return null;
            }
        }
        if ((view instanceof Fragment) && !((Fragment) view).isAdded()) {
            String.format("Fragment %s is not added.", view.getClass().getCanonicalName());
            return null;
        }
        return view;
    }
}
