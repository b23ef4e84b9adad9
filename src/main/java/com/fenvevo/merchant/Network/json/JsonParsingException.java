package com.fenvevo.merchant.Network.json;

/** A backend answer that does not map onto its model. */
public class JsonParsingException extends Exception {

    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
