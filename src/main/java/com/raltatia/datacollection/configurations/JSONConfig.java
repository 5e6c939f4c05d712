/*
 * Wraps a JSONObject and reads typed values by key, so callers never handle JSONException
 * themselves. On a failed lookup a reader returns the caller's default, an empty JSONArray or
 * JSONObject, or an empty string. The int, long and boolean readers catch any Exception, while the
 * string, array and object readers catch only JSONException, so a null jsonObject gives defaults
 * from the first group but a NullPointerException from the second.
 */
package com.raltatia.datacollection.configurations;

import androidx.annotation.VisibleForTesting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConfig {
    /**
     * Public and mutable; every getter reads it at call time, so reassigning it changes all later
     * lookups.
     */
    public JSONObject jsonObject;

    public JSONConfig(JSONObject configJson) {
        this.jsonObject = configJson;
    }

    public int getInt(String configKey, int defaultValue) {
        int configValue;
        try {
            // org.json coerces a numeric string such as "42" to 42; a missing key or a non-numeric
            // value throws and falls back to defaultValue.
            configValue = jsonObject.getInt(configKey);
        } catch (Exception e) {
            configValue = defaultValue;
        }
        return configValue;
    }

    public long getLong(String configKey, long defaultValue) {
        long configValue;
        try {
            configValue = jsonObject.getLong(configKey);
        } catch (Exception e) {
            configValue = defaultValue;
        }
        return configValue;
    }

    public String getString(String configKey, String defaultValue) {
        String configValue;
        try {
            // Android's JSONObject coerces non-string values to their text, so a stored 5 comes
            // back as "5" rather than the default.
            configValue = jsonObject.getString(configKey);
        } catch (JSONException e) {
            configValue = defaultValue;
        }
        return configValue;
    }

    public JSONArray getJSONArray(String name) {
        JSONArray obj;
        try {
            obj = jsonObject.getJSONArray(name);
        } catch (JSONException e) {
            // A fresh empty array on every miss lets callers iterate without a null check.
            obj = new JSONArray();
        }
        return obj;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        boolean obj;
        try {
            obj = jsonObject.getBoolean(name);
        } catch (Exception e) {
            obj = defaultValue;
        }
        return obj;
    }

    public JSONObject getJSONObject(String name) {
        JSONObject obj;
        try {
            obj = jsonObject.getJSONObject(name);
        } catch (JSONException e) {
            obj = new JSONObject();
        }
        return obj;
    }

    @VisibleForTesting
    public String getStringOrEmpty(String name) {
        String stringValue;
        try {
            stringValue = jsonObject.getString(name);
        } catch (JSONException e) {
            stringValue = "";
        }
        return stringValue;
    }

    /**
     * Same lookup as getStringOrEmpty, so a missing key gives "" and never null.
     */
    public String getConfigString(String configKey) {
        return getStringOrEmpty(configKey);
    }
}
