package com.fc.lk.sdk.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an answer of the ad server whose code is 0 into the object handed to the callback.
 */
public interface ResponseParser {
    /**
     * A JSONException thrown here reaches the callback as onFail with code -1.
     */
    Object parse(JSONObject answer) throws JSONException;
}
