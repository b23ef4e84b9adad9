package com.fenvevo.merchant.ui.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Checkouts;
import com.fenvevo.merchant.PaymentSettingsTest;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.reader.api.SumUpState;

import backend.PaymentBackend;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The dashboard: a one-time token from the backend, its page in the WebView, and the page's JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private PaymentBackend backend;

    @Before
    public void setUp() throws Exception {
        SumUpState.init(RuntimeEnvironment.getApplication());
        backend = Checkouts.merchantBackend();
    }

    @After
    public void tearDown() {
        CoreState.logout();
        backend.stop();
    }

    private static DashboardActivity open(Intent intent) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        WebView web = dashboard.findViewById(R.id.webview);
        Checkouts.waitFor(() -> dashboard.isFinishing() || shadowOf(web).getLastLoadedUrl() != null);
        return dashboard;
    }

    /** What the WebView gets from the url: the status and the page. */
    private static String fetch(String url, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(status, connection.getResponseCode());
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page sends a message through the bridge the activity added as "Android". */
    private static void pageSends(DashboardActivity dashboard, String token, String action, String params) {
        WebView web = dashboard.findViewById(R.id.webview);
        DashboardActivity.WebAppInterface bridge =
                (DashboardActivity.WebAppInterface) ((ShadowWebView) shadowOf(web)).getJavascriptInterface("Android");
        String directive = action == null ? "{}" : "{\"action\":\"" + action + "\",\"params\":" + params + "}";
        bridge.send("{\"token\":" + (token == null ? "null" : "\"" + token + "\"") + ",\"directive\":" + directive + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheMerchantsDashboardAndAnswersItsBridge() throws Exception {
        PaymentSettingsTest.logIn("kava@obchod.cz", "tajne");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        DashboardActivity.openForRoute(app, "account");
        DashboardActivity dashboard = open(shadowOf(app).getNextStartedActivity());
        WebView web = dashboard.findViewById(R.id.webview);

        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(loaded.toString().startsWith(CoreState.Instance().getApiDashboardUrl() + "account?c="));
        assertNotNull(loaded.getQueryParameter("in_app"));
        String token = loaded.getQueryParameter("c");
        // the backend serves the merchant's page once for the token
        assertTrue(fetch(loaded.toString(), 200).contains("Merchant M1"));
        fetch(loaded.toString(), 403);

        ProgressBar progress = dashboard.findViewById(R.id.progress_loading);
        ViewSwitcher switcher = dashboard.findViewById(R.id.viewswitcher);
        pageSends(dashboard, null, "show_progress", "{\"progress\":60}");
        assertEquals(110, progress.getProgress());
        pageSends(dashboard, null, "show_progress", "{\"progress\":100}");
        assertEquals(R.id.webview, switcher.getCurrentView().getId());

        pageSends(dashboard, token, "get_device_info", "{}");
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer.startsWith("javascript:document.dispatchEvent(new CustomEvent('AndroidSends', "));
        JSONObject info = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
        assertEquals("android", info.getJSONObject("device").getString("os"));

        // a message with another token is ignored; with the page's token the credentials are stored
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        String credentials = "{\"credentials\":{\"user\":\"novy@obchod.cz\",\"pwd\":\"heslo\"}}";
        pageSends(dashboard, "jiny", "store_credentials", credentials);
        assertEquals("kava@obchod.cz", preferences.getEmailAddress());
        pageSends(dashboard, token, "store_credentials", credentials);
        assertEquals("novy@obchod.cz", preferences.getEmailAddress());
        assertEquals(Activity.RESULT_OK, shadowOf(dashboard).getResultCode());

        // an action the app doesn't know changes nothing; dismiss closes the dashboard
        pageSends(dashboard, token, "open_camera", "{}");
        assertFalse(dashboard.isFinishing());
        pageSends(dashboard, token, "dismiss", "{}");
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void aSignUpLinkGetsItsTokenAndAMessageWithoutActionOrNoTokenClosesIt() throws Exception {
        // not logged in: a sign-up page of the dashboard, its link holding the token placeholder
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra(DashboardActivity.EXTRA_URL, CoreState.Instance().getApiDashboardUrl() + "signup?c=" + DashboardActivity.PLACEHOLDER_TOKEN);
        DashboardActivity dashboard = open(intent);
        WebView web = dashboard.findViewById(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        assertFalse(loaded.contains(DashboardActivity.PLACEHOLDER_TOKEN));
        assertTrue(fetch(loaded, 200).contains("Sign up"));

        // a message without an action: an error, and the dashboard closes
        pageSends(dashboard, Uri.parse(loaded).getQueryParameter("c"), null, null);
        assertEquals(dashboard.getString(R.string.dashboard_error_signup), ShadowToast.getTextOfLatestToast());
        assertTrue(dashboard.isFinishing());

        // no token from the backend: the dashboard closes
        backend.stop();
        assertTrue(open(intent).isFinishing());
        backend = new PaymentBackend(8089);
    }
}
