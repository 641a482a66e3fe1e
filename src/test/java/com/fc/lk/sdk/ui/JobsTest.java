/*
 * Checks each job of the SDK the way an app would use it: loads for every view kind, banner,
 * floating, interstitial, feed, splash and custom ads, the landing page, APK downloads and event
 * reports. Each test sets up ads on the local server, registers itself as listener and waits,
 * because requests and image loads finish on background threads. It then asserts on the recorded
 * listener calls, the views' children and visibility, and intents started or dialogs shown.
 * Children are reached by index, so the asserts pin down each view's child order.
 */
package com.fc.lk.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fc.lk.sdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** One test for each job of the SDK, through its classes as an app joins them. */
public class JobsTest extends LkTestSupport {

    /**
     * Six view kinds each send one load; the results are compared as sets because RequestManager's
     * cached pool runs the requests in parallel, in no fixed order.
     */
    @Test
    public void initSendsEachLoadWithTheAppKeyToTheServer() throws Exception {
        LkBrView br = new LkBrView(activity, null);
        LkBuoyView buoy = new LkBuoyView(activity, null);
        LkFwView fw = new LkFwView(activity, null);
        LkShView sh = new LkShView(activity);
        // The splash ad is loaded here with a null target intent.
        sh.setTargetClass(activity, null);
        LkCustom custom = new LkCustom(activity);
        custom.setLkListener(this);
        br.loadLk(11);
        buoy.loadLk(12);
        new LkItView(activity).loadLk(13);
        fw.loadLk(14);
        sh.loadLk(15);
        custom.loadLk(16);
        // Waits until all six loads have reached the server before comparing.
        await(() -> server.loads().size() == 6);
        assertEquals(new HashSet<>(Arrays.asList("appKey=app-key&adId=11", "appKey=app-key&adId=12",
                "appKey=app-key&adId=13", "appKey=app-key&adId=14", "appKey=app-key&adId=15",
                "appKey=app-key&adId=16")), new HashSet<>(server.loads()));
    }

    @Test
    public void bannerShowsItsImageOpensTheLandingPageAndCloses() throws Exception {
        server.putAd(1, ad(1).toString());
        LkBrView br = new LkBrView(activity, attrs(R.attr.Br_size, "Br_small"));
        br.setLkListener(this);
        br.loadLk(1);
        // A shown banner reports two calls in order: onSuccess, then onExposure.
        awaitCalls(2);
        assertEquals(Arrays.asList("onSuccess", "onExposure"), calls);
        assertEquals(View.VISIBLE, br.getVisibility());
        assertTrue(((ImageView) br.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        // Worked ratio: the width is exactly 1280 and Br_small is 640:100, so the height is 1280 *
        // 100 / 640 = 200.
        br.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, br.getMeasuredHeight());

        // Child 0 is the image; tapping it starts LkWebActivity with the ad's url and its key
        // ("key-1") as extras.
        tap(br.getChildAt(0));
        Intent landing = nextStarted();
        assertEquals(LkWebActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals(server.fileUrl("landing.html"), landing.getStringExtra("url"));
        assertEquals("key-1", landing.getStringExtra("key"));
        // Child 2 is the close button; it hides the banner with GONE and adds onClose.
        tap(br.getChildAt(2));
        assertEquals(View.GONE, br.getVisibility());
        assertEquals(Arrays.asList("onSuccess", "onExposure", "onClick", "onClose"), calls);
    }

    @Test
    public void floatingAdShowsItsShapedImageOpensTheLandingPageAndCloses() throws Exception {
        server.putAd(4, ad(4).toString());
        LkBuoyView buoy = new LkBuoyView(activity, attrs(R.attr.Buoy_shape, "Buoy_square"));
        buoy.setLkListener(this);
        buoy.loadLk(4);
        awaitCalls(2);
        // Here the image and close button sit inside a container, which is the view's first child:
        // the image is its child 0 and the close button its child 2.
        ViewGroup container = (ViewGroup) buoy.getChildAt(0);
        CircleImageView image = (CircleImageView) container.getChildAt(0);
        assertEquals(View.VISIBLE, buoy.getVisibility());
        assertNotNull(image.getDrawable());
        tap(image);
        assertEquals(server.fileUrl("landing.html"), nextStarted().getStringExtra("url"));
        tap(container.getChildAt(2));
        assertEquals(View.GONE, buoy.getVisibility());
        assertEquals(Arrays.asList("onSuccess", "onExposure", "onClick", "onClose"), calls);
    }

    @Test
    public void interstitialShowsItsDialogOnceTheImageLoaded() throws Exception {
        server.putAd(3, ad(3).toString());
        LkItView it = new LkItView(activity);
        it.setLkListener(this);
        it.loadLk(3);
        // No dialog exists right after loadLk; it appears only after the image has loaded.
        assertEquals(null, ShadowDialog.getLatestDialog());
        awaitCalls(2);
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup dialogContent = (ViewGroup) content.getChildAt(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Tapping the dialog's image both dismisses it and opens the landing page.
        tap(dialogContent.getChildAt(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(server.fileUrl("landing.html"), nextStarted().getStringExtra("url"));

        it.loadLk(3);
        // Five calls means the second load added onSuccess and onExposure to the first three.
        awaitCalls(5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // dialogContent comes from the first showing, so closing through it shows the dialog
        // reuses the same content views.
        tap(dialogContent.getChildAt(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("onSuccess", "onExposure", "onClick", "onSuccess", "onExposure",
                "onClose"), calls);

        it.loadLk(3);
        // Eight calls means the third load added its onSuccess and onExposure to the six so far.
        awaitCalls(8);
        Dialog shown = ShadowDialog.getLatestDialog();
        // destory must dismiss a dialog that is still showing.
        it.destory();
        assertFalse(shown.isShowing());
    }

    @Test
    public void feedShowsItsHtmlInTheWebViewOrElseTheImage() throws Exception {
        // Ad 7 has HTML content; ad 8 is the same ad served without content, so it falls back to
        // the image.
        server.putAd(7, ad(7).put("content", "<p>feed</p>").toString());
        server.putAd(8, ad(7).toString());
        LkFwView html = new LkFwView(activity, null);
        html.setLkListener(this);
        html.loadLk(7);
        awaitCalls(2);
        // Child 2 is the WebView, given the HTML; the image in child 0 is hidden.
        WebView web = (WebView) html.getChildAt(2);
        assertEquals("<p>feed</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, html.getChildAt(0).getVisibility());

        LkFwView image = new LkFwView(activity, null);
        image.setLkListener(this);
        image.loadLk(8);
        // Four calls: two from the HTML view plus two from this one.
        awaitCalls(4);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, image.getChildAt(2).getVisibility());
        assertNotNull(((ImageView) image.getChildAt(0)).getDrawable());
        tap(image.getChildAt(0));
        assertEquals(server.fileUrl("landing.html"), nextStarted().getStringExtra("url"));
        // In the image case child 3 is the close button.
        tap(image.getChildAt(3));
        assertEquals(View.GONE, image.getVisibility());

        // A .gif URL makes ImageLoader hand over raw bytes instead of a bitmap.
        server.putAd(9, ad(7).put("imageUrl", server.fileUrl("ad.gif")).toString());
        image.loadLk(9);
        // Eight calls: the six so far (including onClick and onClose) plus this load's two.
        awaitCalls(8);
        image.loadLk(7);
        awaitCalls(10);
        assertEquals(View.VISIBLE, image.getChildAt(2).getVisibility());
        // Loading HTML into the same view that showed the GIF shows the WebView and hides the view
        // in child 1.
        assertEquals(View.GONE, image.getChildAt(1).getVisibility());
    }

    @Test
    public void splashCountsDownThenStartsTheTarget() throws Exception {
        // A duration of 2 makes the countdown start at 2 seconds.
        server.putAd(6, ad(6).put("duration", 2).toString());
        Intent target = new Intent("target");
        LkShView sh = new LkShView(activity);
        sh.setTargetClass(activity, target);
        sh.setLkListener(this);
        sh.loadLk(6);
        awaitCalls(2);
        // Child 3 is the countdown text, which should hold 2 now and 1 after one second.
        TextView countdown = (TextView) sh.getChildAt(3);
        assertEquals("剩余2秒", countdown.getText().toString());
        // idleFor advances the main looper's clock by one second and runs the ticks due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("剩余1秒", countdown.getText().toString());
        assertFalse(activity.isFinishing());
        // After the second second the splash finishes the activity and starts the very intent
        // given to setTargetClass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(target, nextStarted());
    }

    @Test
    public void customAdHandsItsDataToTheListener() throws Exception {
        server.putAd(99, ad(99).put("customData", "{\"title\":\"t\"}").toString());
        LkCustom custom = new LkCustom(activity);
        custom.setLkListener(this);
        custom.loadLk(99);
        // A custom ad reports one call only, onSuccess with customData passed through unchanged,
        // and no exposure.
        awaitCalls(1);
        assertEquals(Arrays.asList("onSuccess {\"title\":\"t\"}"), calls);
    }

    @Test
    public void landingPageLoadsTheUrlShowsTitleAndProgressAndReloads() throws Exception {
        LkWebActivity.start(activity, server.reportHost(), "k", server.fileUrl("landing.html"), null,
                false, false, false);
        // Built from the recorded intent so that the activity receives the extras start put there.
        LkWebActivity web = Robolectric.buildActivity(LkWebActivity.class, nextStarted()).setup().get();
        assertEquals(server.fileUrl("landing.html"), shadowOf(web.webView).getLastLoadedUrl());
        // The chrome client's callbacks are called directly to check that they update the title
        // and progress bar.
        shadowOf(web.webView).getWebChromeClient().onReceivedTitle(web.webView, "Landing");
        shadowOf(web.webView).getWebChromeClient().onProgressChanged(web.webView, 40);
        assertEquals("Landing", web.titleView.getText().toString());
        assertEquals(40, web.progressBar.getProgress());
        assertTrue(shadowOf(web.webView).getJavascriptInterface("lkAndroid") instanceof JsBridge);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.webView.getSettings().getMixedContentMode());
        // Answers getUrl with the landing URL and isForMainFrame with true; every other method
        // gets false.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(server.fileUrl("landing.html"))
                        : method.getName().equals("isForMainFrame"));
        // A host-lookup error on the main frame must bring up the error view.
        shadowOf(web.webView).getWebViewClient().onReceivedError(web.webView, mainFrame, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "offline";
            }
        });
        assertEquals(View.VISIBLE, web.errorView.getVisibility());
        // The reload button hides the error view and reloads the WebView exactly once.
        web.errorView.findViewById(R.id.lk_web_reload).performClick();
        assertEquals(View.GONE, web.errorView.getVisibility());
        assertEquals(1, shadowOf(web.webView).getReloadInvocations());
    }

    @Test
    public void apkLinkOfTheLandingPageIsDownloaded() throws Exception {
        // 100000 bytes is more than one 8192-byte buffer, so RequestManager.copy has to loop (12
        // full buffers hold 98304 bytes).
        byte[] apk = new byte[100000];
        Arrays.fill(apk, (byte) 7);
        server.putFile("app.apk", apk);
        LkWebActivity.start(activity, server.reportHost(), "k", server.fileUrl("landing.html"), null,
                false, false, false);
        LkWebActivity web = Robolectric.buildActivity(LkWebActivity.class, nextStarted()).setup().get();
        // An APK MIME type sends the link to DownloadManager, which saves it under lk_download
        // using the URL's last path segment.
        shadowOf(web.webView).getDownloadListener().onDownloadStart(server.fileUrl("app.apk"), "",
                "", "application/vnd.android.package-archive", apk.length);
        java.io.File saved = new java.io.File(web.getFilesDir(), "lk_download/app.apk");
        // The file is written on DownloadManager's thread, so the test waits until it reaches full
        // length and then compares every byte.
        await(() -> saved.length() == apk.length);
        assertTrue(Arrays.equals(apk, java.nio.file.Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void reportsExposureOnceAndEachClickWithTheAdsKey() throws Exception {
        server.putAd(1, ad(1).toString());
        // No listener and no attributes; only the server's report log is checked.
        LkBrView br = new LkBrView(activity, null);
        br.loadLk(1);
        await(() -> server.reports().size() == 1);
        // Exposure is eventType 0 and carries the ad's key.
        assertEquals(Arrays.asList("key=key-1&eventType=0"), server.reports());
        View image = br.getChildAt(0);
        tap(image);
        // A second click right after the tap.
        image.performClick();
        await(() -> server.reports().size() == 2);
        // The pause gives a late extra report time to arrive, so the final check shows the second
        // click added none.
        Thread.sleep(100);
        assertEquals(Arrays.asList("key=key-1&eventType=0", "key=key-1&eventType=1"), server.reports());
    }
}
