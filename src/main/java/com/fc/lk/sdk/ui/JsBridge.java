package com.fc.lk.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The landing page's "lkAndroid" object: lets the page, and the page's downloads that are not
 * APKs, open a URL in the browser.
 */
public class JsBridge {
    private final Activity activity;

    private final WebView webView;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Called by the page on a background thread, so the browser is started from the web view's.
     */
    @JavascriptInterface
    public void openBrowser(final String url) {
        // Posting to the web view runs the startActivity call on the main thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // The URL is used as the page passed it; if no app can handle it, startActivity
                // throws ActivityNotFoundException.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
