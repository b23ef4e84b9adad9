package com.fenvevo.readerlib.model;

import org.json.JSONObject;

/** A log record of the reader library for the backend; CoreState sends it as a log action. */
public class BackendLogEvent {

    private final JSONObject mMessage;

    public BackendLogEvent(JSONObject message) {
        mMessage = message;
    }

    public JSONObject getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "BackendLogEvent{" + mMessage + '}';
    }
}
