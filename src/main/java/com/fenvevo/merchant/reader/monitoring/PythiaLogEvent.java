/*
 * Carries one monitoring log entry: a LogType level, a message that acts as the primary tag, and a
 * map of extra string tags. The static constants supply the shared tag keys, the n/a placeholder
 * and the fixed message texts that producers such as JsonRpcCallResultLogger use. The static
 * isReporting helpers let a consumer sort an event by checking whether its message contains one of
 * those texts. The fields are final, but the tag map is stored as given rather than copied.
 */
package com.fenvevo.merchant.reader.monitoring;

import java.util.Collections;
import java.util.Map;

/**
 * GENERAL
 *
 * method: if available, the RPC method being called, n/a otherwise
 * success: boolean indicating whether the call was successful
 *
 * HTTP RELATED
 *
 * http_status_code: the HTTP status code of the response, n/a if not available
 * error_domain: Exception simple class name, n/a if not available
 * error_reason: JSON-RPC error code if applicable, n/a otherwise
 *
 */

public class PythiaLogEvent {

    public static final String PYTHIA_LOG_METHOD = "method";
    public static final String PYTHIA_LOG_COUNTRY_CODE = "country_code";
    public static final String PYTHIA_LOG_AUTO_LOGIN = "auto_login";
    public static final String PYTHIA_LOG_HTTP_STATUS_CODE = "http_status_code";
    public static final String PYTHIA_LOG_ERROR_DOMAIN = "error_domain";
    public static final String PYTHIA_LOG_ERROR_REASON = "error_reason";
    /**
     * Written into a tag when its value is missing, so every expected tag key is still present.
     */
    public static final String PYTHIA_LOG_VALUE_NOT_APPLICABLE = "n/a";

    public static final String PYTHIA_LOG_STEP_AUTH = "auth";
    public static final String PYTHIA_LOG_FAILED_STEP = "failed_step";
    public static final String PYTHIA_LOGIN_RESULT = "login_result";

    public static final String PYTHIA_MESSAGE_ACCESS_TOKEN_CHECK = "ACCESSTOKEN: Check is valid when coming to foreground";
    public static final String PYTHIA_MESSAGE_MOBILE_LOGIN_STEPS = "Mobile Login Steps";
    public static final String PYTHIA_MESSAGE_CUBE_CALL_RESULT = "Cube Call Result";
    public static final String PYTHIA_MESSAGE_LOGIN_SUCCESS = "Login successful";
    public static final String PYTHIA_MESSAGE_LOGIN_FAIL = "Login failed";

    private final LogType mLogType;
    private final String mMessage;
    private final Map<String, String> mTags;

    /**
     * Primary PythiaLogEvent
     *
     * @param logType LogType, dictates the log level
     * @param message String, primary tag for the log event
     * @param tags    Map, any number of additional tags to add to the log event
     */
    public PythiaLogEvent(final LogType logType, final String message, final Map<String, String> tags) {
        mLogType = logType;
        mMessage = message;
        // The map is kept by reference, so if the caller changes it after construction, this
        // event's tags change too.
        mTags = tags;
    }

    /**
     * PythiaLogEvent including no additional tags
     *
     * @param logType LogType, dictates the log level
     * @param message String, primary tag for the log event
     */
    public PythiaLogEvent(final LogType logType, final String message) {
        // Collections.emptyMap is immutable, so the map that getTags returns for such an event
        // rejects put.
        this(logType, message, Collections.emptyMap());
    }

    public LogType getLogType() {
        return mLogType;
    }

    public String getMessage() {
        return mMessage;
    }

    public Map<String, String> getTags() {
        return mTags;
    }

    /**
     * All four helpers use contains. A null message throws NullPointerException, and a message
     * with extra text around the constant still matches.
     */
    public static boolean isReportingAccessTokenCheck(final String message) {
        return message.contains(PYTHIA_MESSAGE_ACCESS_TOKEN_CHECK);
    }

    public static boolean isReportingCubeCallResult(final String message) {
        return message.contains(PYTHIA_MESSAGE_CUBE_CALL_RESULT);
    }

    public static boolean isReportingMobileLoginSteps(final String message) {
        return message.contains(PYTHIA_MESSAGE_MOBILE_LOGIN_STEPS);
    }

    public static boolean isReportingLoginResult(final String message) {
        // Success and failure messages both count as a login result, so one check covers either
        // outcome.
        return message.contains(PYTHIA_MESSAGE_LOGIN_SUCCESS) || message.contains(PYTHIA_MESSAGE_LOGIN_FAIL);
    }
}
