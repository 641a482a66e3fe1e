package com.fc.lk.sdk.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the server describes it, and the parser of the load answer: the keys of the answer's
 * data are the names of these fields.
 */
public class AdData implements ResponseParser {
    public int adType;
    public String imageUrl;
    public String content;
    public String customData;
    public int duration;
    public boolean showClose;
    public boolean showAdIcon;
    public String host;
    public String key;
    public String url;
    public boolean wifiCancel;
    public boolean nonWifiCancel;
    public boolean autoOpen;

    @Override
    public Object parse(JSONObject answer) throws JSONException {
        // An answer with no data object throws here, and RequestManager reports it as onFail with
        // code -1.
        JSONObject data = answer.getJSONObject("data");
        // The opt reads turn missing keys into 0, false or "", so a field left out by the server
        // is never null.
        adType = data.optInt("adType");
        imageUrl = data.optString("imageUrl");
        content = data.optString("content");
        customData = data.optString("customData");
        duration = data.optInt("duration");
        showClose = data.optBoolean("showClose");
        showAdIcon = data.optBoolean("showAdIcon");
        host = data.optString("host");
        key = data.optString("key");
        url = data.optString("url");
        wifiCancel = data.optBoolean("wifiCancel");
        nonWifiCancel = data.optBoolean("nonWifiCancel");
        autoOpen = data.optBoolean("autoOpen");
        // Returns itself, so a second parse overwrites the first; each request needs its own
        // AdData.
        return this;
    }
}
