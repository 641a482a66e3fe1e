/*
 * Exercises the landing page, LkWebActivity, under Robolectric. Each test starts it through
 * LkWebActivity.start from the base activity, then builds it from the intent that call queued. One
 * test checks that back walks the WebView history before finishing and starting the return intent.
 * Another feeds APK downloads through the WebView's download listener under a chosen network type,
 * and checks which files land in lk_download and that the installer gets one session. The
 * install-status broadcast then starts the confirm intent, while a non-APK download becomes a
 * browser view intent.
 */
package com.fc.lk.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

/** Back through the landing page's history, and the rules of its downloads. */
public class LandingPageTest extends LkTestSupport {

    /**
     * The flags map in order to the return intent, the cancel-on-wifi rule, the cancel-on-mobile
     * rule and auto-open; each call consumes the one intent that start queued on the base
     * activity.
     */
    private LkWebActivity landing(Intent returnIntent, boolean wifiCancel, boolean nonWifiCancel,
            boolean autoOpen) {
        LkWebActivity.start(activity, server.reportHost(), "k", server.fileUrl("landing.html"),
                returnIntent, wifiCancel, nonWifiCancel, autoOpen);
        // setup() runs the activity through its creation, so its WebView exists before a test
        // reaches into it.
        return Robolectric.buildActivity(LkWebActivity.class, nextStarted()).setup().get();
    }

    /**
     * Only the URL carries information: user agent, content disposition and MIME type are empty
     * and the length is 0, so the SDK must decide by the file name alone.
     */
    private void download(LkWebActivity web, String name) {
        shadowOf(web.webView).getDownloadListener().onDownloadStart(server.fileUrl(name), "", "",
                "", 0);
    }

    /**
     * The shadow's active network is what the download sees, so each download must be preceded by
     * the setWifi for the case it tests.
     */
    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void backGoesThroughHistoryThenStartsTheReturnIntentEachTime() {
        // With no return intent and no history, back only finishes the page.
        LkWebActivity banner = landing(null, false, false, false);
        banner.onBackPressed();
        assertTrue(banner.isFinishing());

        Intent target = new Intent("target");
        // Two rounds show the return intent is started every time, not just for the first landing
        // page.
        for (int i = 0; i < 2; i++) {
            LkWebActivity web = landing(target, false, false, false);
            // With history, back is spent on goBack once and the page stays open.
            shadowOf(web.webView).setCanGoBack(true);
            web.onBackPressed();
            assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
            assertFalse(web.isFinishing());
            shadowOf(web.webView).setCanGoBack(false);
            web.onBackPressed();
            assertTrue(web.isFinishing());
            assertEquals(target, shadowOf(web).getNextStartedActivity());
        }
    }

    @Test
    public void apkIsDroppedByTheNetworkRuleElseSavedAndHandedToTheInstaller() throws Exception {
        for (String name : new String[] {"wifi.apk", "mobile.apk", "kept.apk", "open.apk"}) {
            server.putFile(name, name.getBytes());
        }
        // Taken before the downloads: Robolectric's sessions live in the first installer made.
        PackageInstaller installer = activity.getApplicationContext().getPackageManager().getPackageInstaller();
        setWifi(true);
        // Wifi with cancel-on-wifi drops wifi.apk; wifi with cancel-on-mobile keeps kept.apk;
        // mobile with cancel-on-mobile drops mobile.apk; mobile with cancel-on-wifi and auto-open
        // keeps open.apk.
        download(landing(null, true, false, false), "wifi.apk");
        download(landing(null, false, true, false), "kept.apk");
        setWifi(false);
        download(landing(null, false, true, false), "mobile.apk");
        download(landing(null, true, false, true), "open.apk");
        File dir = new File(activity.getFilesDir(), "lk_download");
        // Downloads finish off the main thread, so the test waits for the first installer session.
        await(() -> !installer.getMySessions().isEmpty());
        List<PackageInstaller.SessionInfo> sessions = installer.getMySessions();
        // One session among two saved files: the test expects only the auto-open download to reach
        // the installer.
        assertEquals(1, sessions.size());
        assertEquals("福利奖品", sessions.get(0).getAppLabel().toString());
        assertTrue(new File(dir, "kept.apk").exists());
        assertTrue(new File(dir, "open.apk").exists());
        assertFalse(new File(dir, "wifi.apk").exists());
        assertFalse(new File(dir, "mobile.apk").exists());

        Intent confirm = new Intent("confirm");
        // Scoped to this package, the broadcast carries pending-user-action with the intent to
        // show; idling the main looper lets the receiver run before the check.
        activity.sendBroadcast(new Intent("com.fc.lk.sdk.INSTALL_STATUS").setPackage(activity.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirm", shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void otherDownloadsOpenTheBrowserThroughTheBridge() {
        // report.pdf is not an APK, so it is neither saved nor installed but handed to the browser
        // as an ACTION_VIEW on its URL.
        LkWebActivity web = landing(null, false, false, false);
        download(web, "report.pdf");
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.fileUrl("report.pdf"), browser.getDataString());
    }
}
