/*
 * Base for the app's activities. onCreate first checks the login state: when the subclass requires
 * an access token and no user is logged in, it starts the login flow and finishes instead of
 * building the screen. Otherwise it sets the orientation and the up button, refreshes the menu on
 * back stack changes, then calls the subclass's onSafeCreate. It rechecks the token when the app
 * returns from the background and slides screens on start and back. Helpers replace the fragment
 * in R.id.fragment_container.
 */
package com.fenvevo.merchant.ui.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckToken;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

public abstract class SumUpBaseActivity extends AppCompatActivity {

    /**
     * Subclass setup hook. It runs only after the login check passes, after super.onCreate and
     * after the action bar setup.
     */
    protected abstract void onSafeCreate(Bundle savedSessionInstance);

    /**
     * Defaults to true; screens usable while logged out override it to return false.
     */
    protected boolean requiresAccessToken() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedSessionInstance) {
        UserModel userModel = CoreState.Instance().get(UserModel.class);
        if (!userModel.isLoggedIn() && requiresAccessToken()) {
            Log.w("App was killed in the background, redirecting to login");
            LoginActivity.startForExpiredAccessToken(false);
            // super.onCreate must still be called before returning, or Android raises an error;
            // null discards any saved state for this short-lived instance.
            super.onCreate(null);
            finish();
            return;
        }
        super.onCreate(savedSessionInstance);
        // Tablets follow the user's orientation choice; phones keep the orientation set elsewhere.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        setUpActionBar();
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Rebuilds the options menu on every back stack change, so the menu matches the
                // fragment now shown.
                supportInvalidateOptionsMenu();
            }
        });
        onSafeCreate(savedSessionInstance);
    }

    @Override protected void onResume() {
        super.onResume();
        // Only the first resume after the app was flagged as backgrounded does this; clearing the
        // flag makes the token check run once per return, and only for a logged-in user.
        if (CoreState.Instance().isAppInBackground()) {
            CoreState.Instance().setAppInBackground(false);
            // Check if access token is valid
            UserModel userModel = CoreState.Instance().get(UserModel.class);
            if (userModel.isLoggedIn()) {
                rpcManager.Instance().postAction(new rpcActionCheckToken());
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override public void startActivity(Intent intent) {
        super.startActivity(intent);
        animateUp();
    }

    /**
     * Both start variants add the forward slide, including starts made through
     * DashboardActivity.openForResult on a subclass.
     */
    @Override public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        animateUp();
    }

    @Override public void onBackPressed() {
        new StringBuilder("onBackPressed() ").append(this.getClass().getName());
        super.onBackPressed();
        // Set after super.onBackPressed, so the finishing transition slides back the other way
        // from animateUp.
        animateDown();
    }

    protected void setUpActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void animateUp() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void animateDown() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void setLabel(int viewId, int stringId) {
        setLabel(viewId, getString(stringId));
    }

    protected void setLabel(int viewId, CharSequence label) {
        ViewUtils.setLabel(this, viewId, label);
    }

    public void showFragment(Fragment f, boolean addBackStack) {
        showFragment(R.id.fragment_container, f, addBackStack);
    }

    public void fadeInFragment(Fragment f) {
        showFragment(R.id.fragment_container, f, false, R.anim.fade_in, R.anim.fade_out, -1, -1);
    }

    public void slideInFragment(Fragment f) {
        showFragment(R.id.fragment_container, f, false, R.anim.slide_in_right,
                R.anim.slide_out_left, -1, -1);
    }

    public void showFragment(Fragment f, String tag, boolean addBackStack) {
        showFragment(R.id.fragment_container, f, tag, addBackStack, -1, -1, -1, -1);
    }

    public void showFragment(int viewId, Fragment f, boolean addBackStack) {
        showFragment(viewId, f, addBackStack, -1, -1, -1, -1);
    }

    /**
     * An animation id of -1 means none. The tag defaults to the fragment's simple class name,
     * which getFragment(Class) relies on to find it.
     */
    public void showFragment(int viewId, Fragment f, boolean addBackStack,
            int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        showFragment(viewId, f, f.getClass().getSimpleName(), addBackStack,
                enterAnim, exitAnim, popEnterAnim, popExitAnim);
    }

    public void showFragment(int viewId, Fragment f, String tag, boolean addBackStack,
            int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        // A finishing activity gets no new fragment transaction.
        if (isFinishing()) {
            Log.i("Activity is finishing, not showing fragment");
            return;
        }
        new StringBuilder("showFragment() ").append(f.getClass().getSimpleName());
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addBackStack) {
            // A back stack entry without pop animations gets the standard open transition. If any
            // of the four ids is not -1, all four are passed to setCustomAnimations.
            if (popEnterAnim == -1 && popExitAnim == -1) {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
            ft.addToBackStack(null);
        }
        if (enterAnim != -1 || exitAnim != -1 || popEnterAnim != -1 || popExitAnim != -1) {
            ft.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        }
        ft.replace(viewId, f, tag);
        // Allows committing after state has been saved, at the cost that this change can be lost
        // if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Finds only fragments added under the default tag, the simple class name; returns null when
     * none is added.
     */
    public Fragment getFragment(Class<? extends Fragment> fragmentClass) {
        return getFragment(fragmentClass.getSimpleName());
    }

    public Fragment getFragment(String tag) {
        // Make sure to check for null for the case the requested fragment is not added.
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Nullable
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
