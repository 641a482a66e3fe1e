/*
 * Base for the UI tests: before each test it fills a fresh local ad server with ad.png from the
 * SDK's resources and a 4x4 GIF, builds a plain host Activity, inits LkSDK against that server and
 * zeroes the static last-click time; after each test it stops the server. The class is also the
 * SDK's listener, so every callback appends a line to calls. Subclasses wait on that list with
 * awaitCalls and compare it whole, so the order of callbacks is part of what they check.
 */
package com.fc.lk.sdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.fc.lk.sdk.LkSDK;
import com.fc.lk.sdk.common.display.LkUtils;
import com.fc.lk.sdk.impl.LkCustomListener;
import com.fc.lk.sdk.impl.LkShListener;
import com.fc.lk.sdk.stub.StubAdServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Starts the stand-in ad server with an image and a GIF, inits the SDK as an app does, and records
 * what the SDK tells its listener.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LkTestSupport implements LkShListener, LkCustomListener {
    protected StubAdServer server;
    protected Activity activity;
    /**
     * Copy-on-write so the test can read and compare the list while callbacks are still appending.
     */
    protected final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new StubAdServer();
        server.putFile("ad.png", Files.readAllBytes(Paths.get("src/main/res/drawable/lk_icon_ad.png")));
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // A blank 4x4 RGB image encoded by ImageIO, enough to be a valid GIF file.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "gif", gif);
        server.putFile("ad.gif", gif.toByteArray());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LkSDK.init(activity, "app-key", server.address());
        // The field is static, so without this a tap recorded in an earlier test could make the
        // first tap here look too close to it.
        setStatic(LkUtils.class, "lastClickTime", 0L);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An ad of the type with the image, a close button, the badge and a landing page. */
    protected JSONObject ad(int adType) throws JSONException {
        // Every ad points its image, report host and landing page at this server; the key follows
        // the type, so ad(6) has key "key-6".
        return new JSONObject().put("adType", adType).put("imageUrl", server.fileUrl("ad.png"))
                .put("showClose", true).put("showAdIcon", true).put("host", server.reportHost())
                .put("key", "key-" + adType).put("url", server.fileUrl("landing.html"));
    }

    protected static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /** Runs the main thread's tasks until the condition holds, as requests finish in the background. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds; on
        // timeout it just returns and the caller's assertions fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs any task posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void awaitCalls(int count) throws InterruptedException {
        // At least count, so callbacks beyond the target do not stall the wait.
        await(() -> calls.size() >= count);
    }

    /** A tap well after the last one, so that it is not taken for a double tap. */
    protected static void tap(View view) {
        // Moving the clock a second before each click keeps consecutive taps from being read as a
        // double tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sets a private static field by reflection; the null receiver works only because the field is
     * static.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Override
    public void onSuccess() {
        // Each callback becomes one line, such as "onFail 404 no ad for adId 3", which the tests
        // compare verbatim.
        calls.add("onSuccess");
    }

    @Override
    public void onSuccess(String customData) {
        calls.add("onSuccess " + customData);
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
}
