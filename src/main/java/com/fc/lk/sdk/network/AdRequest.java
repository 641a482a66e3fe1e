package com.fc.lk.sdk.network;

import android.net.Uri;

/**
 * A GET request to the ad server. Built by its builder, it reports an event (0 exposure, 1 click)
 * of an ad to the ad's host with the ad's key.
 */
public class AdRequest {
    public final String url;

    protected AdRequest(String url) {
        this.url = url;
    }

    public static class AdRequestBuilder {
        public int eventType;
        public String host;
        public String key;

        public AdRequest build() {
            // host is the base URL. For a click with key key-1, the query added is
            // ?key=key-1&eventType=1.
            return new AdRequest(Uri.parse(host).buildUpon()
                    .appendQueryParameter("key", key)
                    .appendQueryParameter("eventType", String.valueOf(eventType))
                    .build().toString());
        }
    }
}
