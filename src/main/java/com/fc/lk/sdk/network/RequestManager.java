package com.fc.lk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the ad server off the main thread and hands each answer, parsed, to its
 * callback on the main thread. Network and HTTP errors, and answers whose code is not 0, go to
 * onFail.
 */
public class RequestManager {
    private static RequestManager instance;

    /**
     * Each request gets its own thread, so loads and reports never wait behind one another and may
     * finish in any order.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper whatever thread the manager is first used from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void request(final AdRequest request, final ResponseParser parser,
            final RequestCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                Object result = null;
                try {
                    // The whole body is read into memory and decoded as UTF-8.
                    JSONObject answer = new JSONObject(new String(get(request.url), "UTF-8"));
                    // An answer without a code counts as -1, which is a failure.
                    code = answer.optInt("code", -1);
                    msg = answer.optString("msg");
                    // The parser runs only for code 0. A JSONException thrown by it turns the code
                    // into -1.
                    if (code == 0) {
                        result = parser.parse(answer);
                    }
                } catch (HttpException e) {
                    code = e.status;
                    msg = e.getMessage();
                } catch (IOException | JSONException e) {
                    code = -1;
                    msg = e.toString();
                }
                final int failCode = code;
                final String failMsg = msg;
                final Object data = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A code of 0 here means the parse succeeded, so data holds the parser's
                        // result.
                        if (failCode == 0) {
                            callback.onSuccess(data);
                        } else {
                            callback.onFail(failCode, failMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the body of a GET request; ImageLoader fetches its images with it too.
     */
    public static byte[] get(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(url, out);
        return out.toByteArray();
    }

    /**
     * Streams the body of a GET request into out; DownloadManager saves its files with it.
     */
    public static void fetch(String url, OutputStream out) throws IOException {
        // Each limit is 10 s, one for connecting and one between reads; a slow body can take
        // longer in total.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other status, 204 included, becomes an
            // HttpException.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException(status, "HTTP " + status + " " + url);
            }
            copy(connection.getInputStream(), out);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies all of in into out and closes in; DownloadManager hands saved files on with it.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closes in but not out, which stays with the caller.
            in.close();
        }
    }

    static class HttpException extends IOException {
        /**
         * The HTTP status, which request passes on as the onFail code.
         */
        final int status;

        HttpException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
