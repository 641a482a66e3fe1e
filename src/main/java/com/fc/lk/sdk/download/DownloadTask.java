package com.fc.lk.sdk.download;

/**
 * A file that the landing page asked to download, with the ad's rules for it: whether to drop it
 * on Wi-Fi or off it, and whether to hand it to the installer once saved.
 */
public class DownloadTask {
    public final String host;
    public final String key;
    public final String url;
    public final String id;
    public final String title;
    public final boolean wifiCancel;
    public final boolean nonWifiCancel;
    public final boolean autoOpen;

    /**
     * host and key are the ad's report host and key, and title becomes the installer's app label.
     * With both cancel flags true, enqueue drops the task on any network.
     */
    public DownloadTask(String host, String key, String url, String id, String title,
            boolean wifiCancel, boolean nonWifiCancel, boolean autoOpen) {
        this.host = host;
        this.key = key;
        this.url = url;
        this.id = id;
        this.title = title;
        this.wifiCancel = wifiCancel;
        this.nonWifiCancel = nonWifiCancel;
        this.autoOpen = autoOpen;
    }
}
