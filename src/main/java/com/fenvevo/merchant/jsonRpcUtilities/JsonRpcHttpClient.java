/*
 * Sends JSON-RPC requests over HTTP POST with OkHttp and turns every failure into a
 * JsonRpcException for JsonRpcClient.callObject to wrap. The constructor derives one base client,
 * adding a proxy in proxy mode; each doJSONRequest call builds a per-call client from it with a
 * read timeout chosen by URL, target and method, adds standard and auth headers, times the call
 * for the tracker and validates the response. mTracker is filled by injection after construction
 * and must be set before the first request.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.ScreenAndReaderCommandsInterceptor;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcHttpClient extends JsonRpcClient {

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * In milliseconds, while the other read timeouts below are set in seconds.
     */
    private static final int TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT = 10000; //10s

    private static final int JSON_INDENTATION_SPACES = 3;

    /**
     * Fixed once at class load; the prefix depends on whether the app runs as the SDK.
     */
    private static final String USER_AGENT_NAME =
            (CoreState.isSDK() ? "sumupsdk" : "sumup")
                    + "/3.1.2 android/" + Build.VERSION.RELEASE;
    private final OkHttpClient mHttpClient;

    @Inject
    EventTracker mTracker;

    @Inject
    public JsonRpcHttpClient(OkHttpClient httpClient
    ) {
        // newBuilder copies the injected client's settings, so the proxy applies only to this
        // instance's client.
        OkHttpClient.Builder clientBuilder = httpClient.newBuilder();
        // route traffic through an HTTP proxy in proxy mode
        if (CoreState.isProxyMode()) {
            int proxyPort = Utils.asInt(StringUtils.getAltString("", "8888"));
            clientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", proxyPort)));
        }
        mHttpClient = clientBuilder.build();
    }

    /**
     * Returns the lowercased first label of the target host.
     *
     * @param target
     * @return Label, or null for a null target, a single-label host or a numeric first label
     */
    private static String getBackendFromUri(URI target) {

        if (target == null) {
            return null;
        }

        final String[] hostSplit = target.getHost().split("\\.");
        if (hostSplit.length >= 2 && !TextUtils.isDigitsOnly(hostSplit[0])) {
            return hostSplit[0].toLowerCase(Locale.ENGLISH);
        }
        return null;

    }

    /**
     * Tries the result text as a JSON object, then as a JSON array, then as the literal ok in any
     * case, then as a boolean; the first success returns true, otherwise false.
     */
    protected static boolean resultIsValidJSON(JSONObject response) {
        String result = jsonUtil.getString(response, "result");
        try {
            new JSONObject(result);
            return true;
        } catch (JSONException e) {
        }
        try {
            new JSONArray(result);
            return true;
        } catch (JSONException e) {
        }
        if (result.equalsIgnoreCase("ok")) {
            return true;
        }
        try {
            if (jsonUtil.getBool(response, "result", null) != null) {
                return true;
            }
        } catch (ClassCastException e) {
        }
        return false;
    }

    @Override
    protected JSONObject doJSONRequest(JSONObject jsonRpcRequest, String target, final String method, String baseUrl)
            throws JsonRpcException {
        // A fresh builder per call, so the timeout and interceptor set below affect only this
        // request and never accumulate on mHttpClient.
        final OkHttpClient.Builder clientBuilder = mHttpClient.newBuilder();
        Request.Builder req = new Request.Builder();
        URI targetUri;

        // build url string and append target specific part
        req.url(baseUrl + target);

        // set the standard headers
        req.header("Content-Type", CONTENT_TYPE_JSON);
        req.header("Accept", CONTENT_TYPE_JSON);
        req.header("User-Agent", USER_AGENT_NAME);
        // Locale.toString gives an underscore form such as de_DE.
        req.header("Accept-Language", Locale.getDefault().toString());
        // When no token is stored, no Authorization header is sent.
        String accessToken = CoreState.Instance().get(UserModel.class).getAccessToken();
        if (accessToken != null) {
            req.header("Authorization", "Bearer " + accessToken);
        }

        // set transaction id header when applicable
        String transactionId = OrderModel.Instance().getClientUniqueTransactionId();
        // Skips both null and empty ids.
        if (!TextUtils.isEmpty(transactionId)) {
            req.header("X-Transaction-Id", transactionId);
        }

        // override global timeout for connect and read or use the default
        if (baseUrl.contains(CoreState.getApiTransactionGatewayUrl())) {
            // special case for anything touching the transaction gateway
            clientBuilder.readTimeout(5 * 60, TimeUnit.SECONDS);
        } else if (target.equals("payment") || method.equals("checkout")) {
            // special case for checkout and payment endpoints
            clientBuilder.readTimeout(140 + 20, TimeUnit.SECONDS);
        } else if (target.equals("auth")) {
            // Branch order matters: the gateway check wins first, so a payment call to the gateway
            // URL gets 300 s, not 160 s, and auth gets 20 s only off the gateway.
            clientBuilder.readTimeout(20, TimeUnit.SECONDS);
        } else {
            clientBuilder.readTimeout(TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT, TimeUnit.MILLISECONDS);
        }

        clientBuilder.addInterceptor(new ScreenAndReaderCommandsInterceptor(CoreState.getApiTransactionGatewayUrl()));

        OkHttpClient fullClient = clientBuilder.build();

        final String requestString = jsonRpcRequest.toString();
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, requestString);
        req.post(requestBody);
        req.build();

        try {
            Request completeRequest = req.build();
            targetUri = completeRequest.url().uri();

            // elapsedRealtime is monotonic, so wall-clock changes do not distort the timing.
            long beforeRequestTime = SystemClock.elapsedRealtime();

            Response httpResponse = fullClient.newCall(completeRequest).execute();

            // execute returns once the headers arrive, so this time excludes reading the body.
            long responseTime = SystemClock.elapsedRealtime() - beforeRequestTime;

            // track network timing only for named backend hosts
            String backend = getBackendFromUri(targetUri);
            if (backend != null) {
                mTracker.networkTiming(responseTime, "rpc", backend, method);
            }

            // custom server maintenance status code
            if (httpResponse.code() == 515) {
                JsonRpcException ex = new JsonRpcException("Server Maintenance");
                ex.setErrorCode(515);
                // The body is closed to release the connection since it is never read; the
                // exception then passes through the catch-all below unchanged.
                httpResponse.body().close();
                throw ex;
            }

            // Other status codes are not checked; any body that is not a JSON object ends in the
            // catch-all as an unexpected-response error.
            final String responseBody = httpResponse.body().string();
            JSONObject result = new JSONObject(responseBody);

            // check if the value of result is valid json
            if (result.has("result")) {
                // Checked only when result is present, so error responses are returned as they
                // are.
                if (!resultIsValidJSON(result)) {
                    throw new JsonRpcException(Utils.getString(R.string.error_unexpected_response));
                }
            }

            return result;

        } catch (IOException ex) {

            Throwable cause = ex.getCause();
            // TLS certificate failures arrive as the cause of an IOException and get error code 8
            // with the outdated-app message.
            if (cause instanceof CertificateException) {
                Log.e("Certificate exception!", ex);
                JsonRpcException exc = new JsonRpcException(Utils.getString(R.string.app_outdated), ex);
                exc.setErrorCode(8);
                throw exc;
            }

            // Any other I/O failure is marked via setIOException, which callObject passes on as
            // isIOException; its code stays 0.
            JsonRpcException exc = new JsonRpcException(Utils.getString(R.string.error_io), ex);
            exc.setIOException(true);
            throw exc;
        } catch (Exception e) {
            // Exceptions thrown inside the try, such as the 515 and invalid-result ones, keep
            // their own message and code.
            if (e instanceof JsonRpcException) {
                throw (JsonRpcException) e;
            } else {
                throw new JsonRpcException(Utils.getString(R.string.error_unexpected_response), e);
            }
        }

    }

}
