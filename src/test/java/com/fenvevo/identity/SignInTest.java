package com.fenvevo.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.identity.di.IdentityModuleInjectionManager;
import com.fenvevo.identity.token.TokenProvider;

import identity.SignInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import toothpick.Toothpick;

/** Sign-in through the identity module (AppAuth) against the sign-in service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignInServer server;
    private Activity activity;
    private AuthManager authManager;
    private IdentityModuleInjectionManager injection;

    @Before
    public void setUp() throws Exception {
        server = new SignInServer(Collections.singletonMap("merchant@example.com", "s3cret"));
        server.trust();
        Application app = RuntimeEnvironment.getApplication();
        installBrowser(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        injection = new IdentityModuleInjectionManager(app);
        authManager = injection.get(AuthManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
        Toothpick.reset();
    }

    @Test
    public void signsInAndKeepsTheToken() throws Exception {
        AtomicReference<String> token = finishSignIn("merchant@example.com", "s3cret");

        assertNotNull(token.get());
        assertTrue(authManager.isAuthenticated());
        assertEquals(token.get(), authManager.getCachedToken());

        // the token provider hands out the kept token
        AtomicReference<String> provided = new AtomicReference<>();
        injection.get(TokenProvider.class).getToken(new TokenProvider.TokenCallback() {
            @Override public void onError() { provided.set("error"); }
            @Override public void onSuccess(String t) { provided.set(t); }
        });
        await(provided);
        assertEquals(token.get(), provided.get());
    }

    @Test
    public void tokenProviderRefreshesAStaleTokenAndKeepsTheNewOne() throws Exception {
        server.tokenLifetimeSeconds = 30;  // within AppAuth's one-minute margin: stale at once
        String first = finishSignIn("merchant@example.com", "s3cret").get();
        assertTrue(authManager.needsTokenRefresh());

        AtomicReference<String> provided = new AtomicReference<>();
        injection.get(TokenProvider.class).getToken(new TokenProvider.TokenCallback() {
            @Override public void onError() { provided.set("error"); }
            @Override public void onSuccess(String t) { provided.set(t); }
        });
        await(provided);

        assertNotEquals("error", provided.get());
        assertNotEquals(first, provided.get());
        assertEquals(provided.get(), authManager.getCachedToken());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        AtomicReference<String> token = finishSignIn("merchant@example.com", "wrong");

        assertEquals("error", token.get());
        assertFalse(authManager.isAuthenticated());
    }

    /** Opens the sign-in, types the credentials into the service's form as the browser would, and finishes it. */
    private AtomicReference<String> finishSignIn(String user, String password) throws Exception {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> authManager.showAuthorization(activity, server.url(), continuation));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthManager.RC_AUTH, started.requestCode);
        Intent browser = started.intent.getParcelableExtra("authIntent");
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest"));

        Uri redirect = postSignInForm(browser.getData(), user, password);

        // what AppAuth's AuthorizationManagementActivity hands back for the redirect
        Intent data = redirect.getQueryParameter("error") != null
                ? AuthorizationException.fromOAuthRedirect(redirect).toIntent()
                : new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        AtomicReference<String> result = new AtomicReference<>();
        authManager.finalizeAuthorization(data, new AuthManager.AuthorizationCallback() {
            @Override public void onSuccess(String t) { result.set(t); }
            @Override public void onError() { result.set("error"); }
        });
        await(result);
        return result;
    }

    private static Uri postSignInForm(Uri authorize, String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("username=" + Uri.encode(user) + "&password=" + Uri.encode(password))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    private static void await(AtomicReference<String> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A web browser on the device, which AppAuth looks for before it signs in. */
    private static void installBrowser(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        pm.installPackage(info);
        ComponentName browser = new ComponentName(info.packageName, info.packageName + ".Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
    }
}
