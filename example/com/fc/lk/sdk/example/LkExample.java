/*
 * Plays a banner ad end to end under Robolectric and prints what the app and the ad server saw. It
 * serves an image and an ad description from a local server, points LkSDK at it, then loads a
 * banner and taps it. RequestManager and ImageLoader post their results to the main looper, so
 * each step is followed by waitFor. The test thread runs the looper there until the server has
 * logged the expected number of reports.
 */
package com.fc.lk.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fc.lk.sdk.LkSDK;
import com.fc.lk.sdk.R;
import com.fc.lk.sdk.impl.LkListener;
import com.fc.lk.sdk.stub.StubAdServer;
import com.fc.lk.sdk.ui.LkBrView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example: plays an app under Robolectric that shows a banner ad from the stand-in ad server,
 * taps it, and prints what came back. Run it with mvn test -Dtest=LkExample; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class LkExample {

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer();
        // The banner image is the SDK's own icon resource, so the ad's imageUrl resolves to real
        // PNG bytes that BitmapFactory can decode.
        server.putFile("banner.png", Files.readAllBytes(Paths.get("src/main/res/drawable/lk_icon_ad.png")));
        // The keys match AdData's fields: reports go to host with key attached, and url is the
        // landing page opened on a tap.
        server.putAd(1, "{\"adType\":1,\"imageUrl\":\"" + server.fileUrl("banner.png") + "\","
                + "\"showClose\":true,\"showAdIcon\":true,\"host\":\"" + server.reportHost() + "\","
                + "\"key\":\"banner-key\",\"url\":\"" + server.fileUrl("landing.html") + "\"}");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before loadLk, because AdLoadRequest's builder reads the app key and server
        // from LkSDK's statics when the request is built.
        LkSDK.init(activity, "example-app-key", server.address());
        LkBrView banner = new LkBrView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.Br_size, "Br_small").build());
        activity.setContentView(banner);
        final List<String> calls = new CopyOnWriteArrayList<>();
        // Listener calls arrive only while waitFor idles the main looper, so calls holds them in
        // the order they ran.
        banner.setLkListener(new LkListener() {
            @Override
            public void onSuccess() {
                calls.add("onSuccess");
            }

            @Override
            public void onFail(int code, String msg) {
                calls.add("onFail " + code + " " + msg);
            }

            @Override
            public void onClick() {
                calls.add("onClick");
            }

            @Override
            public void onClose() {
                calls.add("onClose");
            }

            @Override
            public void onExposure() {
                calls.add("onExposure");
            }
        });

        banner.loadLk(1);
        // The exposure report is the first report, so one report means the ad loaded and was
        // shown.
        waitFor(server.reports(), 1);
        System.out.println("listener: " + calls);
        System.out.println("reports: " + server.reports());

        // Child 0 is the banner's image; clicking it sends the click report (eventType 1) and
        // starts the landing page, so the count waited for is now 2.
        banner.getChildAt(0).performClick();
        waitFor(server.reports(), 2);
        System.out.println("listener: " + calls);
        System.out.println("reports: " + server.reports());
        // Robolectric records started intents instead of running them; this is the one the click
        // produced, with the landing URL as the "url" extra.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        System.out.println("landing page: " + landing.getComponent().getClassName()
                + " url=" + landing.getStringExtra("url"));
        server.stop();
    }

    /** Lets the SDK's background requests finish and their callbacks run on the main thread. */
    private static void waitFor(List<String> reports, int count) throws InterruptedException {
        // At most 500 rounds of about 10 ms, roughly 5 seconds; it stops early once count reports
        // exist and returns quietly if they never come.
        for (int i = 0; i < 500 && reports.size() < count; i++) {
            // With Robolectric's paused looper, posted main-thread callbacks run only when the
            // looper is idled like this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
