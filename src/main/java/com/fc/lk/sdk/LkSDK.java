package com.fc.lk.sdk;

import android.content.Context;

/**
 * Entry point of the SDK: an app calls init once with its app key and the address of its ad
 * server before any view loads an ad.
 */
public class LkSDK {
    /**
     * Both stay empty until init runs; a load made before that sends an empty appKey and a URL
     * with no server in front of /ad.
     */
    private static String appKey = "";
    private static String server = "";

    public static void init(Context context, String appKey, String server) {
        LkSDK.appKey = appKey;
        LkSDK.server = server;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getServer() {
        return server;
    }
}
