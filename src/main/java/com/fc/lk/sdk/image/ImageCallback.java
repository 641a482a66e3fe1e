package com.fc.lk.sdk.image;

import android.graphics.Bitmap;

/**
 * Receives, on the main thread, the image that ImageLoader fetched: decoded, or the raw bytes of a
 * GIF, or why it failed.
 */
public interface ImageCallback {
    void onBitmapLoaded(Bitmap bitmap);

    /**
     * The bytes arrive undecoded, and GifView plays them.
     */
    void onGifLoaded(byte[] data);

    void onLoadFailed(String msg);
}
