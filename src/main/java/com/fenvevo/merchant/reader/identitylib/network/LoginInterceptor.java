/*
 * OkHttp interceptor that lets the request proceed and inspects the response before returning it.
 * If the response is not successful, or its JSON body carries error code CUBE_API_ERROR_CODE, it
 * blocks the calling thread for 10 seconds. The body is turned into a string once and parsed for
 * an "error" object. The response is then rebuilt around a new body made from that string.
 */
package com.fenvevo.merchant.reader.identitylib.network;

import android.os.SystemClock;

import com.fenvevo.merchant.reader.network.parser.JsonHelperFactory;
import com.fenvevo.merchant.reader.serverdriven.model.Error;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class LoginInterceptor implements Interceptor {

    static final int CUBE_API_ERROR_CODE = -32003;

    private static final int DELAY_LOGIN_ERROR_TIME_IN_MILLIS = 10000;

    /**
     * Delays login responses that failed or carry the Cube API error code, then
     * returns the response with its body buffered again.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.b();
        Response response = chain.proceed(request);
        ResponseBody body = response.b();
        Integer errorCode = null;
        String bodyString = null;
        if (body != null) {
            bodyString = body.K();
        }
        boolean isSuccessful = response.I();
        // Only successful responses are parsed. A body that is not JSON, or that has no "error"
        // object, leaves errorCode null, so no delay follows from it.
        if (isSuccessful && bodyString != null) {
            try {
                JSONObject bodyJson = new JSONObject(bodyString);
                if (bodyJson.has("error")) {
                    JSONObject errorJson = bodyJson.getJSONObject("error");
                    Error cubeError = JsonHelperFactory.getParser().parse(errorJson, Error.class);
                    errorCode = cubeError.getCode();
                }
            } catch (Exception e) {
            }
        }
        if (shouldDelayErrorResponse(isSuccessful, errorCode)) {
            SystemClock.sleep(DELAY_LOGIN_ERROR_TIME_IN_MILLIS);
        }
        // The new body uses the old body's n() value with bodyString; when the response had no
        // body, null is set instead.
        return response.N().body(bodyString != null ? ResponseBody.create(body.n(), bodyString) : null).c();
    }


    public boolean shouldDelayErrorResponse(boolean isResponseSuccessful, Integer errorCode) {
        // && binds tighter than ||, and the null test runs before unboxing. For example, a
        // successful response with code -32003 is delayed, while one with -32000 or no code is
        // not.
        return !isResponseSuccessful || errorCode != null && errorCode == CUBE_API_ERROR_CODE;
    }
}
