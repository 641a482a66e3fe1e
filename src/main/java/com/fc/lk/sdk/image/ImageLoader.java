/*
 * Loads ad images on two background threads and posts each result back through a main-looper
 * Handler. init must run before load, since it creates the executor and handler. load marks the
 * view with the URL as its tag, and the main-thread step compares that tag. A result for a view
 * that has since started another URL is dropped without any callback.
 */
package com.fc.lk.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;

import com.fc.lk.sdk.network.RequestManager;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches ad images off the main thread. A URL ending in .gif is handed on as bytes, any other is
 * decoded into a bitmap; the callback runs on the main thread, unless the view has been given a
 * newer image to load since.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private ExecutorService executor;

    private Handler mainHandler;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Only the first call sets things up; later calls, even with another context, change nothing.
     */
    public synchronized void init(Context context) {
        if (executor == null) {
            // At most two images are fetched at once; further loads queue.
            executor = Executors.newFixedThreadPool(2);
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    public void load(final String url, final View view, final ImageCallback callback) {
        // The newest URL for this view wins: loading A then B leaves tag B, so A's result is
        // skipped when it arrives.
        view.setTag(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Case-insensitive, so ".GIF" counts; a URL with a query after ".gif" does not end
                // with it and is decoded as a bitmap.
                final boolean isGif = url.toLowerCase(Locale.getDefault()).endsWith(".gif");
                byte[] data = null;
                Bitmap bitmap = null;
                String error = null;
                try {
                    data = RequestManager.get(url);
                    if (!isGif) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // decodeByteArray returns null for bytes it does not recognise, which
                        // becomes a failure rather than a null bitmap.
                        if (bitmap == null) {
                            error = "cannot decode the image " + url;
                        }
                    }
                } catch (IOException e) {
                    error = e.toString();
                }
                final byte[] bytes = data;
                final Bitmap decoded = bitmap;
                final String failMsg = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stale result: no callback runs for it, neither success nor failure.
                        if (!url.equals(view.getTag())) {
                            return;
                        }
                        if (failMsg != null) {
                            callback.onLoadFailed(failMsg);
                        } else if (isGif) {
                            callback.onGifLoaded(bytes);
                        } else {
                            callback.onBitmapLoaded(decoded);
                        }
                    }
                });
            }
        });
    }
}
