/*
 * Base activity for the reader module screens. It refuses to set up a screen when login is
 * required but absent, sets the orientation by device type, and gives subclasses helpers that swap
 * fragments in R.id.fragment_container and find them again. Forward navigation through
 * startActivity and startActivityForResult slides in from the right, and back navigation through
 * the back press and the action bar home button slides the other way. Subclasses put their setup
 * in onSafeCreate, because onCreate returns early on the login path. After the app has been in the
 * background, onResume checks the access token again once.
 */
package com.fenvevo.merchant.reader.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logging.Log;

import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.api.ReaderAffiliateHelper;
import com.fenvevo.merchant.reader.identitylib.helpers.AccessTokenHelper;
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.identitylib.ui.activities.LoginActivity;
import com.fenvevo.merchant.reader.util.ViewUtils;

import java.util.Objects;

public abstract class SumUpReaderModuleBaseActivity extends AppCompatActivity {

    /**
     * Setup this activity. Called by {@link #onCreate(Bundle)} once the login check has passed.
     */
    protected abstract void onSafeCreate(Bundle savedInstanceState);

    /**
     * Renders the number in decimal, so 42 becomes "42", then delegates to the CharSequence
     * overload.
     */
    protected void setLabel(int labelId, int value) {

        setLabel(labelId, Integer.toString(value));
    }

    protected void setLabel(int labelId, CharSequence value) {

        ViewUtils.setLabel(this, labelId, value);
    }

    /**
     * Must run right after an activity is started so that the pending transition applies to it;
     * animateDown is the mirror image, used when going back.
     */
    public void animateUp() {

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void animateDown() {

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        animateDown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate gets null so that no saved fragment state is restored into a screen that
        // will not be set up, and onSafeCreate is never reached on this path.
        if (!ReaderModuleCoreState.Instance().get(IdentityModel.class).isLoggedIn() && requiresAccessToken()) {
            super.onCreate(null);
            if (ReaderModuleCoreState.Instance().isSDK()) {
                // in SDK mode, cancel the affiliate checkout and return.
                ReaderModuleCoreState.Instance().get(ReaderAffiliateHelper.class).cancelAffiliateCheckout(this, 8, "Log in first before proceeding");
            } else {
                // Outside SDK mode, the user is sent to login and this activity closes.
                Log.w("App was killed in the background, redirecting to login");
                LoginActivity.startForExpiredAccessTokenPassingDeepLink(false, null);
                finish();
            }
            return;
        }

        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isTablet)) {
            // tablets follow the user's preferred orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            // phones stay in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }

        setUpActionBar();

        // invalidate action bar on fragment switches:
        getSupportFragmentManager().e(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                supportInvalidateOptionsMenu();
            }
        });

        // Runs last, once the orientation, the action bar and the back stack listener are in
        // place.
        onSafeCreate(savedInstanceState);
    }

    /**
     * Subclasses return false to allow opening without a logged-in identity.
     */
    protected boolean requiresAccessToken() {

        return true;
    }

    protected void setUpActionBar() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().t(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home button behaves like back, including the reverse slide.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The flag is cleared before the check, so the token is checked only once per return from
        // the background, and only for a logged-in user.
        if (ReaderModuleCoreState.Instance().isAppInBackground()) {
            ReaderModuleCoreState.Instance().setAppInBackground(false);
            if (ReaderModuleCoreState.Instance().get(IdentityModel.class).isLoggedIn()) {
                ReaderModuleCoreState.Instance().get(AccessTokenHelper.class).checkAccessToken();
            }
        }
    }

    /**
     * Neither helper adds the fragment to the back stack, and the pop animations are -1, so none
     * are set for popping.
     */
    public void slideInFragment(Fragment fragment) {

        showFragment(R.id.fragment_container, fragment, false, R.anim.slide_in_right, R.anim.slide_out_left, -1, -1);
    }

    public void fadeInFragment(Fragment fragment) {

        showFragment(R.id.fragment_container, fragment, false, R.anim.fade_in, R.anim.fade_out, -1, -1);
    }

    public void showFragment(Fragment fragment, boolean animate) {

        showFragment(R.id.fragment_container, fragment, animate);
    }


    public void showFragment(Fragment fragment, String tag, boolean animate) {

        showFragment(R.id.fragment_container, fragment, tag, animate, -1, -1, -1, -1);
    }

    public void showFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {

        showFragment(containerViewId, fragment, addToBackStack, -1, -1, -1, -1);
    }

    public void showFragment(int containerViewId, Fragment fragment, boolean addToBackStack, int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation) {

        // The tag defaults to the fragment class's simple name, which is the name
        // getFragment(Class) looks up.
        showFragment(containerViewId, fragment, fragment.getClass().getSimpleName(), addToBackStack, enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
    }

    public void showFragment(int containerViewId, Fragment fragment, String tag, boolean addToBackStack, int enterAnimation, int exitAnimation, int popEnterAnimation, int popExitAnimation) {

        // When the activity is finishing, the call is dropped without any fragment change.
        if (isFinishing()) {
            Log.i("Activity is finishing, not showing fragment");
            return;
        }

        // Fails fast with NullPointerException for a null fragment.
        Objects.requireNonNull(fragment);

        FragmentTransaction transaction = getSupportFragmentManager().j();
        if (addToBackStack) {
    	/*
		 * When not specifying custom pop animations, a transition has to be
		 * set explicitly so that the back movement is animated as well.
		 */
            if (popEnterAnimation == -1 && popExitAnimation == -1) {
                transaction.s(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }

            // if we want to support going back, we need to add the fragment to
            // the back stack (so the system knows we moved to it)
            transaction.f(null);


        }

        // -1 means no animation; custom animations are applied when any one of the four is given,
        // and the others are passed through as they are.
        if (enterAnimation != -1 || exitAnimation != -1 || popEnterAnimation != -1 || popExitAnimation != -1) {
            transaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation);
        }

        transaction.o(containerViewId, fragment, tag);

        transaction.h();
    }

    public Fragment getFragment(Class<? extends Fragment> clazz) {

        return getFragment(clazz.getSimpleName());
    }

    /**
     * Returns whatever fragment currently occupies the container, or null if there is none.
     */
    public Fragment getCurrentFragment() {

        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public Fragment getFragment(String tag) {

        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Every activity launched from a subclass gets the forward slide.
     */
    @Override
    public void startActivity(Intent intent) {

        super.startActivity(intent);
        animateUp();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        super.startActivityForResult(intent, requestCode);
        animateUp();
    }
}
