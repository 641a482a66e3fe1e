/*
 * Drives the splash view, LkShView, through its three exits, each of which finishes the host
 * activity and starts the target intent. A type 6 ad with a duration is put on the server and
 * loaded; the test then taps the close button, loads an id the server does not hold, or sends a
 * touch up to the ad. The touch opens the landing page with the ad's url, and back there starts
 * the same target.
 */
package com.fc.lk.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.fc.lk.sdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The splash leaves for its target on skip, on failure and through its landing page. */
public class SplashTest extends LkTestSupport {
    /**
     * The same target is passed to every splash, so each exit is checked by equality against it.
     */
    private final Intent target = new Intent("target");

    private LkShView splash(Activity host, int adId) {
        LkShView sh = new LkShView(host);
        sh.setTargetClass(host, target);
        sh.setLkListener(this);
        sh.loadLk(adId);
        return sh;
    }

    @Test
    public void skipAndFailureFinishAndStartTheTarget() throws Exception {
        // Type 6 is the splash type; the duration field is set so the ad carries one.
        server.putAd(6, ad(6).put("duration", 5).toString());
        LkShView sh = splash(activity, 6);
        awaitCalls(2);
        // Goes through tap, which advances the clock so the close tap is not taken for a double
        // tap.
        tap(sh.findViewById(R.id.lk_sh_close));
        assertTrue(activity.isFinishing());
        assertEquals(target, nextStarted());

        // A second host, as the first is already finishing.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // Id 7 is not stored, so the load fails with the server's 404 and the splash still leaves
        // for the target.
        splash(second, 7);
        awaitCalls(4);
        assertTrue(second.isFinishing());
        assertEquals(target, shadowOf(second).getNextStartedActivity());
        assertEquals(Arrays.asList("onSuccess", "onExposure", "onClose", "onFail 404 no ad for adId 7"),
                calls);
    }

    @Test
    public void tapOpensTheLandingPageWhichReturnsToTheTarget() throws Exception {
        server.putAd(6, ad(6).put("duration", 5).toString());
        LkShView sh = splash(activity, 6);
        awaitCalls(2);
        // A bare ACTION_UP on the first child is enough to count as a click on the ad.
        sh.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(activity.isFinishing());
        Intent landing = nextStarted();
        assertEquals(server.fileUrl("landing.html"), landing.getStringExtra("url"));
        // With no history, back on the landing page finishes it and starts the target the splash
        // handed over.
        LkWebActivity web = Robolectric.buildActivity(LkWebActivity.class, landing).setup().get();
        web.onBackPressed();
        assertTrue(web.isFinishing());
        assertEquals(target, shadowOf(web).getNextStartedActivity());
        assertEquals(Arrays.asList("onSuccess", "onExposure", "onClick"), calls);
    }
}
