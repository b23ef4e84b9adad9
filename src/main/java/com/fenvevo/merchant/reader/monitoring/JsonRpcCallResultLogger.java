/*
 * Builds one monitoring log entry for the outcome of a JSON-RPC call and posts it on the bus from
 * ReaderModuleCoreState. logCubeResultFromJsonResponse pulls a numeric error code out of a
 * response body and hands off to logCubeResult. logCubeResult applies the remote-config and URL
 * gate, works out success, fills a tag map that uses n/a for any missing part, and posts a
 * PythiaLogEvent at INFO level. Parse failures are absorbed instead of thrown, so logging never
 * interrupts the caller.
 */
package com.fenvevo.merchant.reader.monitoring;

import config.RemoteConfiguration;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.network.parser.JsonHelperFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONObject;

public class JsonRpcCallResultLogger {

    /**
     * The injectable constructor is empty because the remote-config field gets its value from its
     * own initializer, not from injection.
     */
    @Inject
    public JsonRpcCallResultLogger() {
    }

    /**
     * Two conditions must both hold: the remote flag is on and the URL contains the API triangle
     * URL as a substring. Because of short-circuiting, a null url throws NullPointerException only
     * while the flag is on.
     */
    private boolean shouldLogCubeCallResult(String url) {
        return mRemoteConfiguration.boolForIdentifier("cube_metric_collection_enabled") &&
            url.contains(ReaderModuleCoreState.getApiTriangleUrl());
    }

    /**
     * Read from the core state once, when the logger is constructed, and not on each call.
     */
    private final RemoteConfiguration mRemoteConfiguration = ReaderModuleCoreState.Instance().get(RemoteConfiguration.class);

    public void logCubeResult(String endpointUrl, Integer httpStatusCode, JSONObject httpRequestJsonBody, Class<? extends Exception> throwable, Integer rpcErrorCode) {
        if (!shouldLogCubeCallResult(endpointUrl)) {
            return;
        }
        // Success needs all four checks to pass. For example, status 200 with rpcErrorCode 5 gives
        // false, and so does a null status with no error. The null check comes before == 200 so
        // that unboxing cannot throw.
        final boolean success = httpStatusCode != null && httpStatusCode == 200 && throwable == null && rpcErrorCode == null;
        final String rpcMethod;

        // The request body must be non-null. A missing method key, or a value getString cannot
        // read, falls back to n/a, so the method tag is always present.
        if (httpRequestJsonBody.has("method")) {
            String parsedMethodName;

            try {
                parsedMethodName = httpRequestJsonBody.getString("method");
            } catch (Exception e) {
                parsedMethodName = PythiaLogEvent.PYTHIA_LOG_VALUE_NOT_APPLICABLE;
            }

            rpcMethod = parsedMethodName;
        } else {
            rpcMethod = PythiaLogEvent.PYTHIA_LOG_VALUE_NOT_APPLICABLE;
        }

        final Map<String, String> values = new HashMap<>();

        values.put(PythiaLogEvent.PYTHIA_LOG_METHOD, rpcMethod);
        // Written as the strings true and false, since every tag value is a String.
        values.put("success", success ? "true" : "false");
        values.put(PythiaLogEvent.PYTHIA_LOG_HTTP_STATUS_CODE, httpStatusCode == null ? PythiaLogEvent.PYTHIA_LOG_VALUE_NOT_APPLICABLE : String.valueOf(httpStatusCode));
        // Only the simple class name of the exception is recorded, so java.io.IOException becomes
        // IOException.
        values.put(PythiaLogEvent.PYTHIA_LOG_ERROR_DOMAIN, throwable == null ? PythiaLogEvent.PYTHIA_LOG_VALUE_NOT_APPLICABLE : throwable.getSimpleName());
        values.put(PythiaLogEvent.PYTHIA_LOG_ERROR_REASON, rpcErrorCode == null ? PythiaLogEvent.PYTHIA_LOG_VALUE_NOT_APPLICABLE : rpcErrorCode.toString());

        final PythiaLogEvent logEvent = new PythiaLogEvent(
            LogType.INFO,
            PythiaLogEvent.PYTHIA_MESSAGE_CUBE_CALL_RESULT,
            values
        );

        ReaderModuleCoreState.getBus().post(logEvent);
    }

    /**
     * Variant for callers that hold the parsed response. The RPC error code comes from the
     * response's error object, when there is one.
     */
    public void logCubeResultFromJsonResponse(String endpointUrl, Integer httpStatusCode, JSONObject httpRequestJsonBody, Class<? extends Exception> throwable, JSONObject httpResponseJsonBody) {
        if (!shouldLogCubeCallResult(endpointUrl)) {
            return;
        }
        Integer errorCode = null;

        // A null body, a missing error key, an error value that is not an object, or any parse
        // failure all leave errorCode null. logCubeResult reads null as no RPC error, so in those
        // cases only the HTTP status and the exception decide success.
        if (httpResponseJsonBody != null && httpResponseJsonBody.has("error")) {
            try {
                final JSONObject errorResponse = httpResponseJsonBody.getJSONObject("error");

                errorCode = JsonHelperFactory.getParser().parse(errorResponse, com.fenvevo.merchant.reader.serverdriven.model.Error.class).getCode();
            } catch (Exception ignored) {
            }
        }

        logCubeResult(endpointUrl, httpStatusCode, httpRequestJsonBody, throwable, errorCode);
    }
}
