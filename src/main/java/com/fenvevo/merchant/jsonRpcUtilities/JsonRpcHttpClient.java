package com.fenvevo.merchant.jsonRpcUtilities;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.ScreenAndReaderCommandsInterceptor;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import f.B;
import f.D;
import f.G;
import f.I;
import f.J;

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

    private static final B MEDIA_TYPE_JSON = B.a("application/json; charset=utf-8");

    private static final String CONTENT_TYPE_JSON = "application/json";

    private static final int TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT = 10000; //10s

    private static final int JSON_INDENTATION_SPACES = 3;

    private static final String USER_AGENT_NAME =
            (CoreState.isSDK() ? "sumupsdk" : "sumup")
                    + "/3.1.2 android/" + Build.VERSION.RELEASE;
    private final D mHttpClient;

    @Inject
    EventTracker mTracker;

    @Inject
    public JsonRpcHttpClient(D httpClient
    ) {
        D.a_2 clientBuilder = httpClient.p();
        // route traffic through an HTTP proxy in proxy mode
        if (CoreState.isProxyMode()) {
            int proxyPort = Utils.asInt(StringUtils.getAltString("", "8888"));
            clientBuilder.a(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", proxyPort)));
        }
        mHttpClient = clientBuilder.a();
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
        final D.a_2 clientBuilder = mHttpClient.p();
        G.a_2 req = new G.a_2();
        URI targetUri;

        // build url string and append target specific part
        req.b(baseUrl + target);

        // set the standard headers
        req.a("Content-Type", CONTENT_TYPE_JSON);
        req.a("Accept", CONTENT_TYPE_JSON);
        req.a("User-Agent", USER_AGENT_NAME);
        req.a("Accept-Language", Locale.getDefault().toString());

        // set transaction id header when applicable
        String transactionId = OrderModel.Instance().getClientUniqueTransactionId();
        if (!TextUtils.isEmpty(transactionId)) {
            req.a("X-Transaction-Id", transactionId);
        }

        // override global timeout for connect and read or use the default
        if (baseUrl.contains(CoreState.getApiTransactionGatewayUrl())) {
            // special case for anything touching the transaction gateway
            clientBuilder.a(5 * 60, TimeUnit.SECONDS);
        } else if (target.equals("payment") || method.equals("checkout")) {
            // special case for checkout and payment endpoints
            clientBuilder.a(140 + 20, TimeUnit.SECONDS);
        } else if (target.equals("auth")) {
            clientBuilder.a(20, TimeUnit.SECONDS);
        } else {
            clientBuilder.a(TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT, TimeUnit.MILLISECONDS);
        }

        clientBuilder.a(new ScreenAndReaderCommandsInterceptor(CoreState.getApiTransactionGatewayUrl()));

        D fullClient = clientBuilder.a();

        final String requestString = jsonRpcRequest.toString();
        I requestBody = I.a(MEDIA_TYPE_JSON, requestString);
        req.a(requestBody);
        req.a();

        try {
            G completeRequest = req.a();
            targetUri = completeRequest.g().n();

            long beforeRequestTime = SystemClock.elapsedRealtime();

            J httpResponse = fullClient.a(completeRequest).execute();

            long responseTime = SystemClock.elapsedRealtime() - beforeRequestTime;

            // track network timing only for named backend hosts
            String backend = getBackendFromUri(targetUri);
            if (backend != null) {
                mTracker.networkTiming(responseTime, "rpc", backend, method);
            }

            // custom server maintenance status code
            if (httpResponse.n() == 515) {
                JsonRpcException ex = new JsonRpcException("Server Maintenance");
                ex.setErrorCode(515);
                throw ex;
            }

            final String responseBody = httpResponse.l().q();
            JSONObject result = new JSONObject(responseBody);

            // check if the value of result is valid json
            if (result.has("result")) {
                if (!resultIsValidJSON(result)) {
                    throw new JsonRpcException(Utils.getString(R.string.error_unexpected_response));
                }
            }

            return result;

        } catch (IOException ex) {

            Throwable cause = ex.getCause();
            if (cause instanceof CertificateException) {
                Log.e("Certificate exception!", ex);
                JsonRpcException exc = new JsonRpcException(Utils.getString(R.string.app_outdated), ex);
                exc.setErrorCode(8);
                throw exc;
            }

            JsonRpcException exc = new JsonRpcException(Utils.getString(R.string.error_io), ex);
            exc.setIOException(true);
            throw exc;
        } catch (Exception e) {
            if (e instanceof JsonRpcException) {
                throw (JsonRpcException) e;
            } else {
                throw new JsonRpcException(Utils.getString(R.string.error_unexpected_response), e);
            }
        }

    }

}
