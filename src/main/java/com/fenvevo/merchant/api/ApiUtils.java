/*
 * Turns incoming API requests into a normalised Bundle and checks where results can be sent back.
 * getParametersFromIntent pulls raw values from an Intent, either from its extras or from its data
 * URI's query string. getNormalisedParameters then matches those raw keys against every
 * ApiParameter and stores each value under its canonical name, converted to the declared type by
 * putParameter. The two isCallback methods check that a callback target resolves to an installed
 * activity. reportApiVersion sends a tracking event that tells apart request URIs with a version
 * from older ones.
 */
package com.fenvevo.merchant.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;

public class ApiUtils {

    /**
     * For each ApiParameter, only the first raw key that matches and has a non-null value is used;
     * the break also applies when putParameter drops that value, so a later matching key is never
     * tried. Unmatched raw keys are discarded.
     */
    static Bundle getNormalisedParameters(Bundle extras) {
        if (extras == null) {
            throw new IllegalArgumentException("No parameters passed");
        }

        Bundle parameters = new Bundle();
        for (ApiParameter key : ApiParameter.values()) {
            for (String rawKey : extras.keySet()) {
                Object value = extras.get(rawKey);

                if (value != null && key.nameMatches(rawKey)) {
                    putParameter(parameters, key, value);
                    break;
                }
            }
        }

        return parameters;
    }

    static Bundle getParametersFromIntent(Intent intent, String mode) {
        // A null mode throws NullPointerException here, and any other unknown mode returns null.
        switch (mode) {
            case "callback_activity": // Falls through
            case "activity_for_result":
                return intent.getExtras();
            case "callback_url":
                // Query values always arrive as strings; putParameter converts them to the
                // declared type later.
                Bundle parameters = new Bundle();
                for (String name : Utils.getUriQueryParameterNames(intent.getData())) {
                    parameters.putString(name, intent.getData().getQueryParameter(name));
                }
                return parameters;
        }
        return null;
    }

    static boolean isCallbackActivityValid(Context context, String callbackActivity) {
        if (callbackActivity == null) {
            return false;
        }

        // The callback is treated as an action string, and it is valid only if some activity can
        // handle that action.
        Intent intent = new Intent(callbackActivity);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    static boolean isCallbackURLValid(Context context, String callbackURL) {
        if (TextUtils.isEmpty(callbackURL)) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(callbackURL));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    static void putParameter(Bundle bundle,
                             ApiParameter key,
                             Object value) {
        // Values that fail to parse (null string or BigDecimal, NaN double) are skipped rather
        // than stored, but Boolean values are always stored. A Serializable type throws
        // ClassCastException if the value does not implement it, and any type not listed here is
        // silently ignored.
        Class<?> paramType = key.getType();

        if (paramType == String.class) {
            String parsedValue = Utils.getString(value);
            if (parsedValue != null) {
                bundle.putString(key.canonicalName(), parsedValue);
            }
        } else if (paramType == Double.class) {
            double parsedValue = Utils.getDouble(value);
            if (!Double.isNaN(parsedValue)) {
                bundle.putDouble(key.canonicalName(), parsedValue);
            }
        } else if (paramType == BigDecimal.class) {
            BigDecimal parsedValue = BigDecimalUtils.getBigDecimal(value);
            if (parsedValue != null) {
                bundle.putSerializable(key.canonicalName(), parsedValue);
            }
        } else if (paramType == Serializable.class) {
            bundle.putSerializable(key.canonicalName(), (Serializable) value);
        } else if (paramType == Boolean.class) {
            boolean parsedValue = Utils.getBoolean(value);
            bundle.putBoolean(key.canonicalName(), parsedValue);
        }
    }

    static void reportApiVersion(EventTracker eventTracker, Uri uri, String method) {
        if (uri.toString().startsWith("sumupmerchant://" + "pay" + "/" + "1.0")) {
            sendApiVersionEvent(eventTracker, method + "-" + "1.0");
        } else if (uri.toString().startsWith("sumup" + "://")
                || uri.toString().startsWith("https://")) {
            sendApiVersionEvent(eventTracker, method + "-" + "old");
        } else {
            Log.e("Unknown API version in " + uri);
        }
    }

    private static void sendApiVersionEvent(EventTracker eventTracker, String action) {
        eventTracker.event("affiliate", "api_version", action);
    }

}
