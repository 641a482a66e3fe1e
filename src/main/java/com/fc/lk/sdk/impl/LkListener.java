package com.fc.lk.sdk.impl;

/**
 * Tells the app what happened to the ad of a view.
 */
public interface LkListener {
    void onSuccess();

    void onFail(int code, String msg);

    void onClick();

    void onClose();

    /**
     * In the views tested, this follows onSuccess once for each load.
     */
    void onExposure();
}
