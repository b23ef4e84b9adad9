/*
 * Hosts a web dashboard in a WebView that needs a one-time token. On creation it reads either a
 * route or a full URL from the intent extras and requests a token over RPC. On success it builds
 * the URL with that token and loads it. Page scripts talk back through a JavaScript bridge named
 * "Android". Its JSON messages are moved to the main thread and dispatched by action, and every
 * action except show_progress must carry the same token. A progress bar tracks the token fetch,
 * the page load and the in-page progress until the page reports 100 and the view switcher leaves
 * the loading view.
 */
package com.fenvevo.merchant.ui.Activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDashboardToken;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDashboardToken;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.UrlUtils;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends SumUpBaseActivity {
    /**
     * Marker inside a supplied URL that getUrl replaces with the fetched token, but only when the
     * URL's host and scheme match the dashboard base.
     */
    public final static String PLACEHOLDER_TOKEN = "SMP_OTP";

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ROUTE = "route";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_REFERRAL_SOURCE = "referral_source";

    /**
     * Request code for both openForResult variants; the activity sets RESULT_OK after a
     * store_credentials directive, and the caller receives it on finish.
     */
    public static final int REQUEST_DASHBOARD = 1;
    /**
     * The bar's max is 150: the token sets 25, page finish sets 50, and in-page percentages are
     * added to 50, so a reported 40 gives 90.
     */
    private static final int PROGRESS_PRELOADING = 50;
    private static final int PROGRESS_TOTAL = 150;

    @Inject
    EventTracker mTracker;
    private WebView mWebView;
    /**
     * Bridge calls arrive off the main thread, so parsed messages and script dispatches are posted
     * here before touching views.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Token from the RPC response, embedded in the URL; every bridge message except show_progress
     * must echo it back.
     */
    private String mToken;
    private String mUrl;
    private String mRoute;
    private ProgressBar mProgressLoading;
    private ViewSwitcher mViewSwitcher;
    private String mLocationLatLon;
    private String mReferralSource;

    public static void openForResult(Activity activity, String url) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivityForResult(intent, REQUEST_DASHBOARD);
    }

    /**
     * The extras must hold exactly one of EXTRA_URL or EXTRA_ROUTE, or onSafeCreate throws.
     */
    public static void openForResult(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, REQUEST_DASHBOARD);
    }

    public static void openForRoute(@NonNull Activity activity, @NonNull String route) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_ROUTE, route);
        activity.startActivity(intent);
    }

    /**
     * The route is fixed to "referrals", and getUrl appends the source as the referral_app_source
     * query parameter.
     */
    public static void openForReferral(@NonNull Activity activity, @NonNull String referralSource) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_ROUTE, "referrals");
        intent.putExtra(EXTRA_REFERRAL_SOURCE, referralSource);
        activity.startActivity(intent);
    }

    @Override
    protected boolean requiresAccessToken() {
        // Returning false lets the base class build this screen even when no user is logged in,
        // instead of redirecting to login.
        return false;
    }

    @Override protected void onSafeCreate(Bundle savedSessionInstance) {
        getSupportActionBar().hide();
        CoreState.Instance().inject(this);
        setContentView(R.layout.activity_dashboard);
        Bundle args = getIntent().getExtras();
        mUrl = args.getString(EXTRA_URL);
        mRoute = args.getString(EXTRA_ROUTE);
        mLocationLatLon = args.getString(EXTRA_LOCATION);
        mReferralSource = args.getString(EXTRA_REFERRAL_SOURCE);
        // Both or neither of route and URL throws before any UI or network work starts.
        if (mRoute == null && mUrl == null) {
            throw new IllegalArgumentException("Please supply route or url");
        }
        if (mRoute != null && mUrl != null) {
            throw new IllegalArgumentException("Please supply either route or url");
        }

        initUI();
        // The fetch is asynchronous; the WebView is only configured and loaded once onSuccess
        // calls loadDashboard.
        fetchToken();
    }

    @SuppressWarnings("deprecation")
    private void initUI() {
        mWebView = (WebView)findViewById(R.id.webview);
        mProgressLoading = (ProgressBar)findViewById(R.id.progress_loading);
        mProgressLoading.setMax(PROGRESS_TOTAL);
        mProgressLoading.setProgress(5);
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(in);
        mViewSwitcher.setOutAnimation(out);
    }

    private void fetchToken() {
        rpcManager.Instance().postAction(new rpcActionGetDashboardToken(),
                new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetDashboardToken>() {
                    @Override
                    public void onError(rpcEvent event) {
                        // Any token error closes the screen with no result set.
                        DashboardActivity.this.finish();
                    }

                    @Override
                    public void onSuccess(rpcEventGetDashboardToken event) {
                        // The response can arrive after the user has left; nothing is loaded into
                        // a finishing activity.
                        if (!isFinishing()) {
                            mProgressLoading.setProgress(25);
                            mToken = event.getToken();
                            loadDashboard(getUrl(mToken));
                        }
                    }
                });
    }

    /**
     * Route case, traced: base + "referrals" + "?c=" + token + "&in_app" + "&referral_app_source="
     * + source, with "&ll=" added before it when a location was given. URL case: the URL is
     * returned unchanged unless isDashboardUrl holds, so the token is substituted only in
     * dashboard URLs.
     */
    private String getUrl(String token) {
        if (mRoute != null) {
            String url = CoreState.Instance().getApiDashboardUrl() + mRoute + "?c=" + token + "&in_app";
            if (mLocationLatLon != null) {
                url = url + "&ll=" + mLocationLatLon;
            }
            if (mReferralSource != null) {
                url = url + "&referral_app_source=" + mReferralSource;
            }
            return url;
        }
        if (!isDashboardUrl(mUrl)) {
            return mUrl;
        }
        return mUrl.replace(PLACEHOLDER_TOKEN, token);
    }

    /**
     * Compares host and scheme case-insensitively and ignores port and path; it returns false when
     * the base URL has no host or scheme.
     */
    private boolean isDashboardUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(String.valueOf(CoreState.Instance().getApiDashboardUrl()));
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(19)
    private void loadDashboard(String url) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCachePath(getFilesDir().getPath() + getPackageName() + "/cache");
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setUserAgentString("AndroidWebView");

        mWebView.setWebViewClient(new WebViewClient () {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressLoading.setProgress(PROGRESS_PRELOADING);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (mViewSwitcher.getDisplayedChild() == 0) {
                    return true; //this webpage is still loading, and we want to avoid opening external
                                    //urls inside it, so we return true, meaning we don't want this webpage to continue loading.
                }
                // Once the loading view is gone, http and https links open outside the WebView
                // through UrlUtils. Any other scheme returns false, so the WebView handles it
                // itself.
                if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    UrlUtils.openUrl(DashboardActivity.this, Uri.parse(url));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows a toast only; the activity and the loading view stay as they are.
                showGenericErrorToast();
            }
        });

        if (Build.VERSION.SDK_INT < 19) {
            //noinspection deprecation
            mWebView.getSettings().setDatabasePath(
                    getFilesDir().getPath() + getPackageName() + "/databases/");
        }
        // Exposes WebAppInterface to page script as the object "Android"; its send method is the
        // only entry point for directives.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                new StringBuilder().append(cm.message()).append(" -- From line ")
                        .append(cm.lineNumber()).append(" of ")
                        .append(cm.sourceId());
                // Returning true marks every console message as handled, so none reaches the
                // default console logging.
                return true;
            }
        });

        mWebView.loadUrl(url);
    }

    class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void send(final String message) {
            final JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(message);
            } catch (JSONException e) {
                return; // ignore message
            }
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processMessage(jsonObject);
                }
            });
        }
    }

    /**
     * Reads values by dotted paths through jsonUtil. A missing or empty action shows an error
     * toast and closes the screen.
     */
    private void processMessage(@NonNull JSONObject message) {
        String action = jsonUtil.getString(message, "directive.action");
        if (action == null || action.isEmpty()) {
            Log.e("Action missing!");
            showGenericErrorToast();
            finish();
            return;
        }
        String token = jsonUtil.getString(message, "token");
        // show_progress is exempt from the token check. Any other action whose token is missing or
        // differs from mToken is logged and ignored. An unknown action with a valid token does
        // nothing.
        if ((!action.equals("show_progress")) && (token == null || !token.equals(mToken))) {
            Log.e("OTP Token is missing or does not match. Ignoring bridge message");
            return;
        }

        String.format("Received directive with action %s", action);

        // Check for actions
        if (action.equals("store_credentials")) {
            String user = jsonUtil.getString(message, "directive.params.credentials.user");
            String pwd = jsonUtil.getString(message, "directive.params.credentials.pwd");

            // Saves the user name and password sent by the page in the user preferences; RESULT_OK
            // goes to the caller when this activity finishes.
            CoreState.Instance().getUserPreferences().setUserName(user);
            CoreState.Instance().getUserPreferences().setPassword(pwd);
            setResult(RESULT_OK);
        } else if (action.equals("get_device_info")) {
            try {
                JSONObject res = getDeviceInfoObject();
                sendToJs(res);
            } catch (JSONException e) {
                Log.e("Error creating device info", e);
            }
        } else if (action.equals("show_progress")) {
            // A missing value defaults to -1.0. The bar only moves forward: after page finish it
            // is at 50, so 30 gives 80, while -1 gives 49 and changes nothing.
            Double percent = jsonUtil.getDouble(message, "directive.params.progress", -1.0);
            String.format("Dashboard loading is %s%% complete", percent);
            if (percent == 100) {
                dismissLoadingScreen();
            } else {
                int total = PROGRESS_PRELOADING + percent.intValue();
                if (total > mProgressLoading.getProgress()) {
                    mProgressLoading.setProgress(total);
                }
            }
        } else if (action.equals("dismiss")) {
            // Goes through onBackPressed, so the base class's slide-down animation applies.
            onBackPressed();
        }
    }

    private void dismissLoadingScreen() {
        // Switches only while the loading view is current, so a repeated 100 message does not flip
        // back to the loading view.
        if (mViewSwitcher.getCurrentView().getId() == R.id.ll_loading) {
            mViewSwitcher.showNext();
        }
    }

    /**
     * Posted to the main thread. The page receives a CustomEvent named "AndroidSends" whose init
     * object is the JSON, for example {"device": {...}}.
     */
    private void sendToJs(final JSONObject message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:document.dispatchEvent(" +
                        "new CustomEvent('AndroidSends', " + message.toString() + "));");
            }
        });
    }

    private JSONObject getDeviceInfoObject() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("device", jsonEnvelope.getDeviceInfoObject());
        return res;
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // Destroys the WebView before super.onDestroy; mWebView is null if onSafeCreate threw
            // before initUI.
            mWebView.destroy();
        }
        super.onDestroy();
    }

    private boolean isResumeSignup() {
        // A route being present selects the account error text for the toast; a plain URL selects
        // the signup text.
        return !TextUtils.isEmpty(mRoute);
    }

    private void showGenericErrorToast() {
        Toast.makeText(this, isResumeSignup() ? R.string.dashboard_error_account
                : R.string.dashboard_error_signup, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.screen("/signup/dashboard");
    }
}
