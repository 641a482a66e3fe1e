package com.fc.lk.sdk.network;

/**
 * Receives the parsed answer of a request, or its failure, on the main thread.
 */
public interface RequestCallback {
    void onSuccess(Object data);

    /**
     * code is the answer's code, the HTTP status, or -1 for network and JSON errors.
     */
    void onFail(int code, String msg);
}
