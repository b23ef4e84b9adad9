/*
 * Sends JSON-RPC requests over HTTP with OkHttp. The constructor builds mHttpClient once. Each
 * doJSONRequest call derives its own builder from it, then sets headers, a per-target wait value
 * and interceptors, posts the JSON body, and parses the reply. Maintenance status, invalid
 * replies, certificate failures and I/O failures all end as JsonRpcException, after being reported
 * to mJsonRpcCallResultLogger.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import analytics.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.identitylib.network.LoginInterceptor;
import com.fenvevo.merchant.reader.models.OrderModel;
import com.fenvevo.merchant.reader.monitoring.JsonRpcCallResultLogger;
import com.fenvevo.merchant.reader.network.ScreenAndReaderCommandsInterceptor;
import com.fenvevo.merchant.reader.tracking.AppMonitoringTracking;
import com.fenvevo.merchant.reader.util.StringUtils;
import com.fenvevo.merchant.reader.util.Utils;

import logging.Logger;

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
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcHttpClient extends JsonRpcClient {

    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * The prefix depends on SDK mode and the string ends with the Android release. It is computed
     * once when the class loads, so SDK mode must be settled before this class is first used.
     */
    private static final String USER_AGENT_NAME = (ReaderModuleCoreState.Instance().isSDK() ? "paykitsdk" : "paykit")
                                                  + "/3.3.2 android/" + Build.VERSION.RELEASE;
    private static final String AUTHORIZATION_KEY = "Authorization";
    private static final MediaType MEDIA_TYPE_JSON = MediaType.d("application/json; charset=utf-8");
    private static final int TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT = 10000;
    private static final int JSON_INDENTATION_SPACES = 3;

    private final OkHttpClient mHttpClient;

    /**
     * These three fields are still null inside the constructor, because
     * JsonRpcHttpClient$$MemberInjector sets them only after construction.
     */
    @Inject
    AnalyticsTracker mAnalyticsTracker;
    @Inject
    CrashTracker mCrashTracker;
    @Inject
    JsonRpcCallResultLogger mJsonRpcCallResultLogger;

    @Inject
    public JsonRpcHttpClient(OkHttpClient pClient) {
        OkHttpClient.Builder builder = pClient.s();
        // In proxy mode, an HTTP proxy is set on the builder before mHttpClient is built, which
        // makes the proxy part of mHttpClient.
        if (ReaderModuleCoreState.isProxyMode()) {
            String ip = "";
            int port = Utils.asInt(StringUtils.getAltString("", "8888"));
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port)));
        }

        mHttpClient = builder.b();
    }

    /**
     * Accepts a reply whose "result" string parses as a JSON object or array, equals "ok" in any
     * case, or reads as a Boolean. Each test runs only after the previous one throws. For example,
     * "[1,2]" passes as an array, "OK" passes the text test, and "abc" passes only if getBool
     * returns a value.
     */
    protected static boolean resultIsValidJSON(JSONObject pJSONObject) {
        boolean lIsValid = false;

        final String lResult = jsonUtil.getString(pJSONObject, "result");
        try {
            new JSONObject(lResult);
            lIsValid = true;
        } catch (JSONException lException) {
            try {
                new JSONArray(lResult);
                lIsValid = true;
            } catch (JSONException lException2) {
                if (lResult.equalsIgnoreCase("ok")) {
                    lIsValid = true;
                } else {
                    try {
                        // A ClassCastException here is caught and leaves lIsValid false.
                        Boolean bool = jsonUtil.getBool(pJSONObject, "result", null);
                        lIsValid = bool != null;
                    } catch (ClassCastException e) {
                    }
                }
            }
        }

        return lIsValid;
    }

    @Override
    protected JSONObject doJSONRequest(JSONObject pJSONobj, String targetapi, String methodname,
                                       String baseUrl, String authToken) throws JsonRpcException {
        // Each call derives a fresh builder from mHttpClient. The wait value and interceptors
        // chosen below go onto this builder, which yields this call's localClient.
        final OkHttpClient.Builder builder = mHttpClient.s();
        // The URL is baseUrl and targetapi joined with no separator, so any separator must already
        // be part of one of them.
        final Request.Builder reqBuilder = new Request.Builder()
                .n(baseUrl + targetapi)
                .a("Content-Type", CONTENT_TYPE_JSON)
                .a("Accept", CONTENT_TYPE_JSON)
                .a("User-Agent", USER_AGENT_NAME)
                .a("Accept-Language", Locale.getDefault().toString());
        // Authorization and X-Transaction-Id are added only when present; a null token or an empty
        // transaction id sends no header.
        if (authToken != null) {
            reqBuilder.a(AUTHORIZATION_KEY, authToken);
        }

        String lUniqueTransactionId = OrderModel.Instance().getClientUniqueTransactionId();
        if (!TextUtils.isEmpty(lUniqueTransactionId)) {
            reqBuilder.a("X-Transaction-Id", lUniqueTransactionId);
        }

        // Order matters: a gateway URL gets 300 s even for "payment", so targetapi "payment" on
        // the gateway waits 300 s, not 160 s. baseUrl and methodname are dereferenced on every
        // call and must not be null.
        if (baseUrl.contains(ReaderModuleCoreState.getApiTransactionGatewayUrl())) {
            builder.f(300, TimeUnit.SECONDS);
        } else if (targetapi.equals("payment") || methodname.equals("checkout")) {
            builder.f(160, TimeUnit.SECONDS);
        } else if (targetapi.equals("auth")) {
            builder.f(20, TimeUnit.SECONDS);
        } else {
            builder.f(TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT, TimeUnit.MILLISECONDS);
        }

        //Add interceptors
        builder.a(new ScreenAndReaderCommandsInterceptor(mCrashTracker, ReaderModuleCoreState.getApiTransactionGatewayUrl()));
        // LoginInterceptor is added only for the "login" method, so its 10-second delay affects
        // login calls alone.
        if (methodname.equals("login")) {
            builder.a(new LoginInterceptor());
        }

        OkHttpClient localClient = builder.b();
        final String requestBody = pJSONobj.toString();
        RequestBody rb = RequestBody.create(MEDIA_TYPE_JSON, requestBody);
        Request request = reqBuilder.j(rb).b();
        Response response = null;
        JSONObject lResultJSONObject = null;
        Exception lParseJSONException = null;
        int resultCode = 0;

        try {
            request = reqBuilder.b();
            final URI uri = request.h().E();

            try {
                pJSONobj.toString(JSON_INDENTATION_SPACES);
            } catch (JSONException e) {
            }

            long lStartTimeInMillis = SystemClock.elapsedRealtime();
            String.format("Sending request of size %d bytes to URL: %s with method: %s", request.a().a(), uri, methodname);

            response = localClient.newCall(request).m();
            long lReceiveTimeInMilliseconds = SystemClock.elapsedRealtime() - lStartTimeInMillis;
            String.format("Received result of size %d bytes in %d ms", response.b().m(), lReceiveTimeInMilliseconds);

            resultCode = response.h();

            // Status 515 is checked before the body is read. The response is closed, and error
            // code 0x203 (515 in decimal) is logged and thrown.
            if (resultCode == 515) { //Server is down for maintenance
                JsonRpcException maintenanceException = new JsonRpcException("Server Maintenance");
                maintenanceException.setErrorCode(0x203);
                mJsonRpcCallResultLogger.logCubeResult(baseUrl, resultCode, pJSONobj,
                                                       null, maintenanceException.getErrorCode());
                response.close();
                throw maintenanceException;
            }

            String lStringResponse = response.b().K();

            try {
                lResultJSONObject = new JSONObject(lStringResponse);
            } catch (Exception e) {
                lParseJSONException = e;
            }

            // A reply is rejected if it did not parse, or if it has a "result" that fails
            // resultIsValidJSON. A reply without "result", such as one with only "error", is
            // returned as is. The logged class is the parse exception's class, or
            // JSONException.class when parsing succeeded but the result was invalid.
            if (lResultJSONObject == null || (lResultJSONObject.has("result") && !resultIsValidJSON(
                    lResultJSONObject))) {
                mJsonRpcCallResultLogger.logCubeResultFromJsonResponse(baseUrl, resultCode,
                                                                       pJSONobj, lParseJSONException == null ?
                                                                                 JSONException.class :
                                                                                 lParseJSONException.getClass(), lResultJSONObject);
                JsonRpcException jsonRpcException = new JsonRpcException(
                        Utils.getString(R.string.sumup_error_unexpected_response));
                throw jsonRpcException;
            }

            mJsonRpcCallResultLogger.logCubeResultFromJsonResponse(baseUrl, resultCode, pJSONobj,
                                                                   null, lResultJSONObject);
            return lResultJSONObject;
        } catch (JsonRpcException e) {
            throw e;
        } catch (IOException e) {
            // Certificate and SSL failures are tracked and reported with error code 0x08 and the
            // app-outdated string, keeping the original exception as the cause.
            if (e.getCause() instanceof CertificateException || e instanceof SSLException) {
                Logger.log("Certificate exception!", e.getClass().getSimpleName());
                AppMonitoringTracking.trackCertificateExceptionCaught(mAnalyticsTracker, e.getClass().getSimpleName());

                JsonRpcException rpcException = new JsonRpcException(Utils.getString(R.string.sumup_app_outdated), e);
                rpcException.setErrorCode(0x08);
                mJsonRpcCallResultLogger.logCubeResult(baseUrl, null, pJSONobj,
                                                       e.getClass(), rpcException.getErrorCode());
                throw rpcException;
            } else {
                // Other I/O failures are marked with setIOException(true), which callObject copies
                // into the reply's "isIOException" field. No error code is passed to the logger.
                JsonRpcException rpcException = new JsonRpcException(Utils.getString(R.string.sumup_error_io), e);
                rpcException.setIOException(true);
                mJsonRpcCallResultLogger.logCubeResult(baseUrl, null, pJSONobj, IOException.class, null);
                throw rpcException;
            }
        } catch (Exception e) {
            if (e instanceof JsonRpcException) {
                throw (JsonRpcException) e;
            } else {
                // Any other exception is logged by its class and wrapped as an unexpected-response
                // JsonRpcException, with the original exception as the cause.
                mJsonRpcCallResultLogger.logCubeResult(baseUrl, null, pJSONobj, e.getClass(), null);
                JsonRpcException jsonRpcException = new JsonRpcException(
                        Utils.getString(R.string.sumup_error_unexpected_response), e);

                throw jsonRpcException;
            }
        }
    }
}
