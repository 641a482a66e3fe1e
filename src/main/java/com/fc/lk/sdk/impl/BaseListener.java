package com.fc.lk.sdk.impl;

/**
 * The calls shared by the ad views that an app places in its screens.
 */
public interface BaseListener {
    void destory();

    /**
     * adId selects the ad and is sent to the server as the adId query parameter.
     */
    void loadLk(int adId);

    void setLkListener(LkListener listener);
}
