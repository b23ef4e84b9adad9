package com.fenvevo.merchant.jsonRpcUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Reads and writes JSON values. Getters take a key or a dotted path ("a.b.c") and give the
 * default (or null) where the path is missing.
 */
public class jsonUtil {

    private static Object get(JSONObject json, String path) {
        Object current = json;
        for (String key : path.split("\\.")) {
            if (!(current instanceof JSONObject) || ((JSONObject) current).isNull(key)) {
                return null;
            }
            current = ((JSONObject) current).opt(key);
        }
        return current;
    }

    public static String getString(JSONObject json, String path) {
        Object value = get(json, path);
        return value == null ? null : value.toString();
    }

    public static int getInt(JSONObject json, String path, int defaultValue) {
        Object value = get(json, path);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static double getDouble(JSONObject json, String path, double defaultValue) {
        Object value = get(json, path);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    /** @throws ClassCastException when the value is there but is no boolean */
    public static Boolean getBool(JSONObject json, String path, Boolean defaultValue) {
        Object value = get(json, path);
        return value == null ? defaultValue : (Boolean) value;
    }

    public static JSONObject getObject(JSONObject json, String path) {
        Object value = get(json, path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static JSONArray getArrayObject(JSONObject json, String path) {
        Object value = get(json, path);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static void setString(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    public static void setInt(JSONObject json, String key, int value) {
        put(json, key, value);
    }

    public static void setBool(JSONObject json, String key, boolean value) {
        put(json, key, value);
    }

    public static void setObject(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The SHA-256 of the UTF-8 text, as lower-case hex. */
    public static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
