/*
 * Pins the rules the ad views enforce before and after loading. Ads are stored on the server by id
 * with a chosen type, each view loads one, and the messages its listener gets are compared in
 * order against the expected list. It also checks sizing: the big banner and the feed view derive
 * their height from width by fixed ratios. Other tests cover server and image failures, an empty
 * appKey that stops every view before any request, and the choice between the GIF view and the
 * image view by the image URL.
 */
package com.fc.lk.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.view.View;

import com.fc.lk.sdk.LkSDK;
import com.fc.lk.sdk.R;
import com.fc.lk.sdk.impl.BaseListener;
import com.fc.lk.sdk.stub.StubAdServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The rules that the views rest on: ad types, errors, GIF or image. */
public class RulesTest extends LkTestSupport {
    /**
     * The exact failure line each view reports when the ad's type does not match the view.
     */
    private static final String MISMATCH = "onFail -1 广告位id类型与显示控件类型不一致";

    @Test
    public void eachViewRefusesATypeThatIsNotItsOwn() throws Exception {
        server.putAd(1, ad(1).toString());
        server.putAd(2, ad(2).toString());
        server.putAd(5, ad(5).toString());
        // The views pair with adIds: big banner loads the type 1 ad, small banner the type 2 ad,
        // the plain banner type 5, and the buoy, It and Fw views type 1.
        BaseListener[] views = {new LkBrView(activity, attrs(R.attr.Br_size, "Br_big")),
                new LkBrView(activity, attrs(R.attr.Br_size, "Br_small")),
                new LkBrView(activity, null), new LkBuoyView(activity, null),
                new LkItView(activity), new LkFwView(activity, null)};
        int[] adIds = {1, 2, 5, 1, 1, 1};
        for (int i = 0; i < views.length; i++) {
            views[i].setLkListener(this);
            views[i].loadLk(adIds[i]);
            // Waiting for one more call per view keeps the recorded order equal to the view order.
            awaitCalls(i + 1);
        }
        LkShView sh = new LkShView(activity);
        // No target intent: the splash has nowhere to go, yet on failure it still hides and
        // finishes its host.
        sh.setTargetClass(activity, null);
        sh.setLkListener(this);
        sh.loadLk(1);
        awaitCalls(7);
        LkCustom custom = new LkCustom(activity);
        custom.setLkListener(this);
        custom.loadLk(1);
        awaitCalls(8);
        // A type 1 ad on the big banner asks for Br_small and a type 2 ad on the small banner asks
        // for Br_big; five mismatches follow, then the custom loader's own type message.
        assertEquals(Arrays.asList("onFail -1 please set app:Br_size=\"Br_small\"",
                "onFail -1 please set app:Br_size=\"Br_big\"", MISMATCH, MISMATCH, MISMATCH, MISMATCH,
                MISMATCH, "onFail -1 广告位id所属类型不是自定义类型"), calls);
        assertEquals(View.GONE, sh.getVisibility());
        assertTrue(activity.isFinishing());
        // No dialog is shown for any of these failures.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bigBannerTakesItsHeightFromTheWidth() {
        // Height is width * 150 / 640 both in the initial layout params and when measured: an
        // exact width of 640 gives 150.
        LkBrView big = new LkBrView(activity, attrs(R.attr.Br_size, "Br_big"));
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        assertEquals(width * 150 / 640, big.getLayoutParams().height);
        big.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, big.getMeasuredHeight());
    }

    @Test
    public void feedTakesItsHeightFromTheWidthByItsRatio() {
        LkFwView wide = new LkFwView(activity, attrs(R.attr.Fw_size, "Fw_size_1"));
        LkFwView standard = new LkFwView(activity, null);
        // From an exact width of 1600, Fw_size_1 gives 1600 * 9 / 16 = 900 and the default gives
        // 1600 * 3 / 4 = 1200.
        wide.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        standard.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(900, wide.getMeasuredHeight());
        assertEquals(1200, standard.getMeasuredHeight());
        assertEquals(standard.getLayoutParams().width * 3 / 4, standard.getLayoutParams().height);
    }

    @Test
    public void failuresReachTheListenerAndLeaveTheViewHidden() throws Exception {
        // Id 1 has an empty image URL, id 2 an image the server answers with 404, and id 3 is not
        // stored at all.
        server.putAd(1, ad(1).put("imageUrl", "").toString());
        server.putAd(2, ad(1).put("imageUrl", server.fileUrl("missing.png")).toString());
        LkBrView[] views = {new LkBrView(activity, null), new LkBrView(activity, null),
                new LkBrView(activity, null)};
        for (int i = 0; i < views.length; i++) {
            views[i].setLkListener(this);
            views[i].loadLk(i + 1);
            awaitCalls(i + 1);
            assertEquals(View.GONE, views[i].getVisibility());
        }
        assertEquals("onFail -1 the AD imageUrl is empty", calls.get(0));
        // An image that fails to download is reported with code 1010; the rest of the message is
        // not pinned.
        assertTrue(calls.get(1), calls.get(1).startsWith("onFail 1010 "));
        // For a missing ad, the server's own code and message pass through unchanged.
        assertEquals("onFail 404 no ad for adId 3", calls.get(2));

        // A server started and stopped at once leaves an address with nothing listening, so the
        // request itself fails with code -1.
        StubAdServer gone = new StubAdServer();
        gone.stop();
        LkSDK.init(activity, "app-key", gone.address());
        views[0].loadLk(1);
        awaitCalls(4);
        assertTrue(calls.get(3), calls.get(3).startsWith("onFail -1 "));
    }

    @Test
    public void withoutInitTheViewsReportItAndCustomNeedsItsListener() throws Exception {
        // An empty appKey stands for an SDK that was never inited.
        setStatic(LkSDK.class, "appKey", "");
        BaseListener[] views = {new LkBrView(activity, null), new LkBuoyView(activity, null),
                new LkItView(activity), new LkFwView(activity, null)};
        for (BaseListener view : views) {
            view.setLkListener(this);
            view.loadLk(1);
        }
        LkShView sh = new LkShView(activity);
        sh.setTargetClass(activity, null);
        sh.setLkListener(this);
        sh.loadLk(1);
        LkCustom custom = new LkCustom(activity);
        // LkCustom without a listener throws IllegalStateException instead of reporting; with one
        // set it reports the missing key like the others.
        try {
            custom.loadLk(1);
            fail();
        } catch (IllegalStateException expected) {
            custom.setLkListener(this);
            custom.loadLk(1);
        }
        String noKey = "onFail 1000 appKey not set,are you init LkSDK ? ";
        // Six lines: four views, the splash and the custom loader.
        assertEquals(Arrays.asList(noKey, noKey, noKey, noKey, noKey, noKey), calls);
        assertTrue(activity.isFinishing());
        // The short sleep gives any stray request time to reach the server before checking that no
        // load arrived.
        Thread.sleep(100);
        assertTrue(server.loads().isEmpty());
    }

    @Test
    public void aGifUrlShowsTheGifViewAndAnyOtherTheImageView() throws Exception {
        // Id 1 serves the GIF and id 2 the PNG; each successful load yields onSuccess then
        // onExposure, hence waiting for 2 and then 4 calls.
        server.putAd(1, ad(1).put("imageUrl", server.fileUrl("ad.gif")).toString());
        server.putAd(2, ad(1).toString());
        LkBrView br = new LkBrView(activity, null);
        br.setLkListener(this);
        br.loadLk(1);
        awaitCalls(2);
        // Child 0 shows plain images and child 1 the GIF; exactly one of them is visible after
        // each load.
        assertEquals(View.GONE, br.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, br.getChildAt(1).getVisibility());
        br.loadLk(2);
        awaitCalls(4);
        assertEquals(View.VISIBLE, br.getChildAt(0).getVisibility());
        assertEquals(View.GONE, br.getChildAt(1).getVisibility());
        assertEquals(Arrays.asList("onSuccess", "onExposure", "onSuccess", "onExposure"), calls);
    }
}
