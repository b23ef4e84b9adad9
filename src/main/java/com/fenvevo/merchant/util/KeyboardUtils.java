/*
 * Shows and hides the soft keyboard through the system InputMethodManager, for a given view, for
 * an activity's focused view, or for a window token. The two view-based methods post their work to
 * the view with a 50 ms delay, so the focus change and the keyboard call run later on the view's
 * message queue rather than inside the caller.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Helper class for dealing with the keyboard
 */
public class KeyboardUtils {

    /**
     * @param parentActivity The activity which needs to hide the keyboard
     */
    public static void hideKeyboard(Activity parentActivity) {
        if (parentActivity == null) {
            return;
        }

        View view = parentActivity.getCurrentFocus();

        // When nothing has focus, the first child of the activity's content frame stands in, so
        // its window token can still be used to hide the keyboard.
        if (view == null) {
            view = ((ViewGroup) parentActivity.findViewById(android.R.id.content)).getChildAt(0);
        }

        final InputMethodManager imm = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null && imm != null) {
            // Hide the keyboard after a short delay
            view.postDelayed(new Utils.RunnableWithArgument<View>(view) {
                @Override
                public final void run() {
                    View argument = getArgument();
                    imm.hideSoftInputFromWindow(argument.getWindowToken(), 0);
                    // Focus is cleared only after the keyboard has been hidden for the view's
                    // window.
                    argument.clearFocus();
                }
            }, 50);
        }
        else {
            String text = "No Current Focus View available for an activity: ";
            new StringBuilder(text).append(parentActivity);
        }
    }

    /**
     * @param inputField The field we want to focus
     */
    public static void showKeyboard(View inputField) {
        final Context context = inputField.getContext();
        // Focus the field and show the keyboard after a short delay
        inputField.postDelayed(new Utils.RunnableWithArgument<View>(inputField) {
            @Override
            public final void run() {
                View argument = getArgument();
                // Focus is requested first because the input method shows the keyboard for the
                // focused view.
                argument.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(argument, 0);
                }
            }
        }, 50);
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility, so this shows it only when it is
        // currently hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides the keyboard for the window the token belongs to, at once and without changing focus.
     */
    public static void hideKeyboard(IBinder token, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }
}
