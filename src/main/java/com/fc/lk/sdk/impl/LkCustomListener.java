package com.fc.lk.sdk.impl;

/**
 * Receives the customData of a custom ad, which the app draws itself.
 */
public interface LkCustomListener {
    /**
     * customData is the string exactly as the server sent it; the app parses it itself.
     */
    void onSuccess(String customData);

    void onFail(int code, String msg);
}
