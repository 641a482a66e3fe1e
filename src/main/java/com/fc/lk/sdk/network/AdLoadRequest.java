package com.fc.lk.sdk.network;

import android.content.Context;
import android.net.Uri;

import com.fc.lk.sdk.LkSDK;

/**
 * Asks the server given to LkSDK.init for the ad of one ad id, with the app key kept by
 * LkSDK.init (empty when it was not called).
 */
public class AdLoadRequest extends AdRequest {
    public final String appKey;

    AdLoadRequest(String url, String appKey) {
        super(url);
        this.appKey = appKey;
    }

    public static class AdRequestBuilder {
        private final String appKey;
        private final String server;
        /**
         * Stays 0 when setAdId is not called.
         */
        private int adId;

        /**
         * The key and server are read when the builder is made, so LkSDK.init must come first.
         */
        public AdRequestBuilder(Context context) {
            appKey = LkSDK.getAppKey();
            server = LkSDK.getServer();
        }

        public AdRequestBuilder setAdId(int adId) {
            this.adId = adId;
            return this;
        }

        public AdLoadRequest build() {
            // With app key app-key and ad 11, the URL is the server followed by
            // /ad?appKey=app-key&adId=11.
            String url = Uri.parse(server + "/ad").buildUpon()
                    .appendQueryParameter("appKey", appKey)
                    .appendQueryParameter("adId", String.valueOf(adId))
                    .build().toString();
            return new AdLoadRequest(url, appKey);
        }
    }
}
