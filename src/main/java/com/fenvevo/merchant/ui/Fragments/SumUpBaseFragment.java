/*
 * Base fragment whose lifecycle overrides each run a step guarded by LOG_LIFECYCLE and then
 * delegate to the Fragment superclass. The step builds a string from the callback name and the
 * runtime class name. In every override the step runs before the superclass call.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

/**
 * Base class for the fragments in this project. Builds a lifecycle message for each
 * lifecycle callback.
 */
public abstract class SumUpBaseFragment extends Fragment {

    /**
     * Constant true, so the guarded block in every lifecycle override always runs.
     */
    private static final boolean LOG_LIFECYCLE = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (LOG_LIFECYCLE) {
            // getClass gives the runtime subclass, so the text is "onCreate() " followed by that
            // subclass's fully qualified name rather than this base class's name.
            new StringBuilder().append("onCreate() ").append(this.getClass().getName());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (LOG_LIFECYCLE) {
            new StringBuilder().append("onDestroy() ").append(this.getClass().getName());
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (LOG_LIFECYCLE) {
            new StringBuilder().append("onPause() ").append(this.getClass().getName());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (LOG_LIFECYCLE) {
            new StringBuilder().append("onResume() ").append(this.getClass().getName());
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        if (LOG_LIFECYCLE) {
            new StringBuilder().append("onStart() ").append(this.getClass().getName());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (LOG_LIFECYCLE) {
            new StringBuilder().append("onStop() ").append(this.getClass().getName());
        }
        super.onStop();
    }
}
