package com.fc.lk.sdk.network;

import org.json.JSONObject;

/**
 * Parses the answer to an exposure or click report, which carries only its message.
 */
public class ClickReportParser implements ResponseParser {
    @Override
    public Object parse(JSONObject answer) {
        // Gives "" when there is no msg; runs only for answers whose code is 0.
        return answer.optString("msg");
    }
}
