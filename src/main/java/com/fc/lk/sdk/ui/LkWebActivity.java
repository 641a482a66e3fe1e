/*
 * Hosts the landing page that a clicked splash ad opens. start copies the ad's host, key, landing
 * URL and download flags into extras and keeps the return intent in static fields; onCreate builds
 * a title bar, a thin progress bar and a WebView with an error overlay in code, then loads the
 * URL. The back arrow and the back key walk the web history first; once it is empty they finish
 * and start the return intent at most once per start call. Downloads of .apk files go to
 * DownloadManager with the ad's data, and other downloads go to jsBridge.openBrowser. The static
 * fields are shared, so a later start call replaces the return intent of an earlier page.
 */
package com.fc.lk.sdk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.lk.sdk.common.display.LkUtils;
import com.fc.lk.sdk.download.DownloadManager;
import com.fc.lk.sdk.download.DownloadTask;
import com.fc.lk.sdk.utils.ResourceUtils;

public class LkWebActivity extends Activity {
    TextView titleView;
    ProgressBar progressBar;
    LinearLayout errorView;
    WebView webView;
    /**
     * URL of the last failed main-frame load; onReceivedTitle uses it to blank a title starting
     * with http and then clears it.
     */
    String pendingUrl;
    JsBridge jsBridge;
    /**
     * Set by shouldOverrideUrlLoading, and cleared on errors and history steps; it only changes
     * which branch that method takes, since every branch returns false.
     */
    boolean backEnabled;
    String host;
    String key;
    /**
     * Flags from the ad, passed unchanged to each DownloadTask.
     */
    boolean wifiCancel;
    boolean nonWifiCancel;
    boolean autoOpen;
    private TextView reloadButton;
    /**
     * Static so the return intent set in start reaches the activity instance it launches; start
     * resets the flag for each new page.
     */
    private static boolean returnIntentSent;
    private static Intent returnIntent;

    /**
     * With history, it steps back and hides the error overlay so the earlier page is not covered.
     * Otherwise it finishes and starts the return intent, and the static flag makes a second call,
     * such as a double back press, finish without starting it again.
     */
    final void goBackOrFinish() {
        if (this.webView != null && this.webView.canGoBack()) {
            this.backEnabled = false;
            this.errorView.setVisibility(View.GONE);
            this.webView.goBack();
        } else {
            this.finish();
            if (!returnIntentSent) {
                returnIntentSent = true;
                if (returnIntent != null) {
                    this.startActivity(returnIntent);
                }
            }
        }

    }

    /**
     * Resets the once-only flag, so each launch can start its own return intent. The extras carry
     * the URL, ad host and key and the three download flags that onCreate reads back.
     */
    public static void start(Context context, String host, String key, String url, Intent intent, boolean wifiCancel, boolean nonWifiCancel, boolean autoOpen) {
        returnIntent = intent;
        returnIntentSent = false;
        Intent pageIntent = new Intent(context, LkWebActivity.class);
        pageIntent.putExtra("url", url);
        pageIntent.putExtra("host", host);
        pageIntent.putExtra("key", key);
        pageIntent.putExtra("wifiCancel", wifiCancel);
        pageIntent.putExtra("nonWifiCancel", nonWifiCancel);
        pageIntent.putExtra("autoOpen", autoOpen);
        context.startActivity(pageIntent);
    }

    /**
     * Releases the WebView before the activity itself is torn down.
     */
    protected void onDestroy() {
        this.webView.destroy();
        super.onDestroy();
    }

    public void onBackPressed() {
        this.goBackOrFinish();
    }

    @RequiresApi(
            api = Build.VERSION_CODES.KITKAT
    )
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view except the WebView is built on the application context; the WebView gets the
        // activity itself.
        LinearLayout content = new LinearLayout(this.getApplicationContext());
        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        content.setLayoutParams(contentLayoutParams);
        content.setBackgroundColor(Color.WHITE);
        content.setOrientation(LinearLayout.VERTICAL);
        this.setContentView(content);
        RelativeLayout titleBar = new RelativeLayout(this.getApplicationContext());
        int barHeight = LkUtils.dp2px(this.getApplicationContext(), 50);
        titleBar.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        content.addView(titleBar, titleBarLayoutParams);
        ImageView back = new ImageView(this.getApplicationContext());
        int backPadding = LkUtils.dp2px(this.getApplicationContext(), 20);
        RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleBar.addView(back, backLayoutParams);
        back.setPadding(backPadding, 0, backPadding, 0);
        StateListDrawable backDrawable = new StateListDrawable();
        // The pressed state shows black at alpha 85 of 255, about a third opaque; the negated
        // state entry matches every other state with a transparent drawable.
        ColorDrawable pressed = new ColorDrawable(Color.argb(85, 0, 0, 0));
        ColorDrawable normal = new ColorDrawable(Color.TRANSPARENT);
        backDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        backDrawable.addState(new int[]{-android.R.attr.state_pressed}, normal);
        // setBackground exists from API 16; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            back.setBackground(backDrawable);
        } else {
            back.setBackgroundDrawable(backDrawable);
        }

        back.setImageResource(ResourceUtils.getResourceId(this.getApplicationContext(), "drawable", "lk_icon_arrow"));
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 80dp side margins keep a long, centered title clear of the back arrow; the title wraps
        // to at most two lines and then ends with an ellipsis.
        int titlePadding = LkUtils.dp2px(this.getApplicationContext(), 80);
        titleLayoutParams.setMargins(titlePadding, 0, titlePadding, 0);
        this.titleView = new TextView(this.getApplicationContext());
        titleBar.addView(this.titleView, titleLayoutParams);
        this.titleView.setTextSize(18);
        this.titleView.setTextColor(Color.rgb(50, 50, 50));
        this.titleView.setMaxLines(2);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setText("");

        this.progressBar = (ProgressBar)View.inflate(this.getApplicationContext(), ResourceUtils.getResourceId(this.getApplicationContext(), "layout", "lk_web_progressbar"), null);
        // The range 0 to 100 matches the progress values WebChromeClient reports.
        this.progressBar.setProgress(0);
        this.progressBar.setMax(100);
        LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LkUtils.dp2px(this.getApplicationContext(), 2));
        content.addView(this.progressBar, progressLayoutParams);


        this.webView = new WebView(this);
        WebSettings webViewSettings = this.webView.getSettings();
        // JavaScript is needed for the lkAndroid bridge added below.
        webViewSettings.setJavaScriptEnabled(true);
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webViewSettings.setDefaultTextEncodingName("UTF-8");
        // Every load goes to the network, never to the cache.
        webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setSupportZoom(false);
        webViewSettings.setPluginState(WebSettings.PluginState.ON);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setLoadsImagesAutomatically(true);
        // Marks this page's requests by appending ;lkApp and the platform API level, for example
        // ;lkApp28 on API 28.
        webViewSettings.setUserAgentString(webViewSettings.getUserAgentString() + ";lkApp" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, secure pages here never load insecure HTTP subresources.
            webViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setDownloadListener(new LkWebActivity.DownloadHandler());
        RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // A RelativeLayout wraps the WebView so the error layout can sit centered over it.
        RelativeLayout webContentLayout = new RelativeLayout(this.getApplicationContext());
        content.addView(webContentLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webContentLayout.addView(this.webView, webLayoutParams);

        this.errorView = (LinearLayout)View.inflate(this.getApplicationContext(), ResourceUtils.getResourceId(this.getApplicationContext(), "layout", "lk_web_error"), null);
        RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        errorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webContentLayout.addView(this.errorView, errorLayoutParams);
        this.reloadButton = this.errorView.findViewById(ResourceUtils.getResourceId(this.getApplicationContext(), "id", "lk_web_reload"));
        // Hidden until a main-frame load fails.
        this.errorView.setVisibility(View.GONE);



        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView webView, String title) {
                if (titleView != null) {
                    String tmpTitle = title;
                    // Once a failure has set pendingUrl, the next title starting with http is
                    // shown as empty and pendingUrl is cleared, so titles after that show as
                    // received.
                    if (!TextUtils.isEmpty(pendingUrl) && title.startsWith("http")) {
                        tmpTitle = "";
                        pendingUrl = "";
                    }

                    titleView.setText(tmpTitle);
                }

            }

            public void onProgressChanged(WebView webView, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // The bar hides at 100 and reappears with the next load's lower progress.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
        this.jsBridge = new JsBridge(this, webView);
        // The bridge is exposed as lkAndroid only from API 17. On API 11 to 16 no bridge is added,
        // and three interfaces that WebView registers itself are removed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(this.jsBridge, "lkAndroid");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        this.webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Acts only up to API 23 and only for the page itself: the failing URL must equal
                // the current URL ignoring case, and WebViewClient error codes are negative.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    String url = view.getUrl();
                    if (failingUrl.equalsIgnoreCase(url) && errorCode < 0) {
                        LkWebActivity.this.pendingUrl = failingUrl;
                        errorView.setVisibility(View.VISIBLE);
                        backEnabled = false;
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Passing the failing URL through shouldOverrideUrlLoading applies its backEnabled
                // update. Only main-frame failures show the overlay, so a failed image or script
                // leaves the page in place.
                shouldOverrideUrlLoading(view, request.getUrl().toString());
                view.onResume();
                if (request.isForMainFrame()) {
                    LkWebActivity.this.pendingUrl = request.getUrl().toString();
                    errorView.setVisibility(View.VISIBLE);
                    backEnabled = false;
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http") && backEnabled) {
                    return false;
                } else if (!url.startsWith("http") && !view.getUrl().startsWith("http")) {
                    return false;
                } else {
                    backEnabled = true;
                    return false;
                }
            }
        });
        back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                LkWebActivity.this.goBackOrFinish();
            }
        });
        // Hides the overlay before reloading; a new failure shows it again.
        this.reloadButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (webView != null) {
                    errorView.setVisibility(View.GONE);
                    webView.reload();
                }

            }
        });
        // Without extras nothing loads; missing boolean extras read as false.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            this.host = extras.getString("host");
            this.key = extras.getString("key");
            this.wifiCancel = extras.getBoolean("wifiCancel");
            this.nonWifiCancel = extras.getBoolean("nonWifiCancel");
            this.autoOpen = extras.getBoolean("autoOpen");
            String url = extras.getString("url");
            this.webView.loadUrl(url);
        }

    }

    /**
     * Handles file downloads that the page starts.
     */
    private final class DownloadHandler implements DownloadListener {
        public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // The test is a case-sensitive suffix on the whole URL: x.apk goes to DownloadManager,
            // while x.apk?v=1 or X.APK is passed to the bridge instead.
            if (url.endsWith(".apk")) {
                // Initialised with the application context before each enqueue.
                DownloadManager.getInstance().init(LkWebActivity.this.getApplicationContext());
                DownloadTask task = new DownloadTask(host, key, url, url, "福利奖品",
                        wifiCancel, nonWifiCancel, autoOpen);

                DownloadManager.getInstance().enqueue(task);
            } else if (jsBridge != null) {
                jsBridge.openBrowser(url);
            }

        }
    }
}
