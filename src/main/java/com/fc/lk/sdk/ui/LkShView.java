/*
 * Shows a full-screen splash ad. loadLk fetches the ad data, loads its static image or GIF into
 * one of two stacked views, then reveals the layout and starts a one-second countdown on the
 * shared handler. Timeout, the skip button and each failure path end in finishAndJump, which stops
 * the countdown, finishes the host activity and starts the target intent. A tap on the creative
 * instead reports a click and opens LkWebActivity, which starts the target intent later.
 * setTargetClass must run before loadLk, because these exit paths read activityRef, and after
 * destroy the nulled handler keeps late image callbacks from showing the ad.
 */
package com.fc.lk.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.lk.sdk.common.display.LkUtils;
import com.fc.lk.sdk.image.ImageCallback;
import com.fc.lk.sdk.image.ImageLoader;
import com.fc.lk.sdk.impl.LkShListener;
import com.fc.lk.sdk.network.AdData;
import com.fc.lk.sdk.network.AdLoadRequest;
import com.fc.lk.sdk.network.AdRequest;
import com.fc.lk.sdk.network.ClickReportParser;
import com.fc.lk.sdk.network.RequestCallback;
import com.fc.lk.sdk.network.RequestManager;
import com.fc.lk.sdk.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class LkShView extends RelativeLayout {
    private Context context;
    private TextView countdownText;
    private ImageView adIcon;
    private ImageView bgImage;
    private ImageView closeButton;
    private GifView gifView;
    private Intent targetIntent;
    /**
     * Main-thread handler for countdown ticks; it is null after destroy, which the image callbacks
     * and CountdownRunnable check before posting.
     */
    Handler handler;
    private WeakReference<Activity> activityRef;
    /**
     * Seconds left on screen; the default 5 is replaced by the ad's duration when the creative
     * loads.
     */
    int countdown = 5;
    /**
     * Response of the last successful load; clicks and event reports read its host, key and
     * landing settings, and destroy clears it.
     */
    private AdData adData;
    LkShListener listener;
    /**
     * The tick currently posted, kept so every exit path can remove it from the handler.
     */
    private Runnable countdownRunnable;

    public LkShView(Context context) {
        super(context);
        init(context);
    }

    public LkShView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LkShView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Renders the countdown and tints only the character at index 2, which is the first digit: for
     * countdown 5 the string has four characters and only the 5 is spanned, while for 12 only the
     * 1 is.
     */
    final void updateCountdown() {
        String str = "剩余" + this.countdown + "秒";
        SpannableString styledStr = new SpannableString(str);
        styledStr.setSpan(new ForegroundColorSpan(Color.WHITE), 2, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.countdownText.setText(styledStr);
    }

    /**
     * Sends a report for the current ad and ignores the result in both callbacks; the load
     * callbacks pass 0 once the creative shows, and the touch handlers pass 1 on a click. Nothing
     * is sent while adData is null, as before a load succeeds or after destroy.
     */
    private void reportEvent(int eventType) {
        if (adData != null) {
            AdRequest.AdRequestBuilder adRequestBuilder = new AdRequest.AdRequestBuilder();
            adRequestBuilder.eventType = eventType;
            adRequestBuilder.host = adData.host;
            adRequestBuilder.key = adData.key;
            AdRequest adRequest = adRequestBuilder.build();
            RequestManager.getInstance().request(adRequest, new ClickReportParser(), new RequestCallback() {
                @Override
                public final void onFail(int errorCode, String msg) {
                }

                @Override
                public final void onSuccess(Object response) {
                }
            });
        }
    }

    /**
     * Builds the whole layout in code. Child order sets drawing order: the static image first,
     * then the GIF view over it, then the skip button, countdown and ad badge on top.
     */
    private void init(Context context) {
        this.context = context;
        this.handler = new Handler();
        LkUtils.init(this.context);
        ImageLoader.getInstance().init(this.context.getApplicationContext());
        this.bgImage = new ImageView(this.context);
        this.adIcon = new ImageView(this.context);
        this.closeButton = new ImageView(this.context);
        this.countdownText = new TextView(this.context);
        // Hidden by default; a load result switches between it and bgImage so only one creative
        // layer shows.
        this.gifView = new GifView(this.context);
        this.gifView.setVisibility(View.GONE);
        LayoutParams imgLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(this.bgImage, imgLayoutParams);
        this.bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams gifLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(this.gifView, gifLayoutParams);
        int padding15 = LkUtils.dp2px(this.context, 15);
        int imageWidth = LkUtils.dp2px(this.context, 45);
        int imageHeight = LkUtils.dp2px(this.context, 20);
        LayoutParams closeLayoutParams = new LayoutParams(imageWidth, imageHeight);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeLayoutParams.setMargins(0, LkUtils.dp2px(this.context, 10), padding15, 0);
        this.addView(this.closeButton, closeLayoutParams);
        // The id must be set before the countdown's LEFT_OF rule below reads it with getId, or
        // that rule would have no id to anchor to.
        this.closeButton.setId(ResourceUtils.getResourceId(this.context, "id", "lk_sh_close"));
        this.closeButton.setBackgroundResource(ResourceUtils.getResourceId(this.context, "drawable", "lk_icon_skip"));
        LayoutParams countdownLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LkUtils.dp2px(this.context, 40));
        countdownLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        countdownLayoutParams.addRule(RelativeLayout.LEFT_OF, this.closeButton.getId());
        countdownLayoutParams.setMargins(0, 0, LkUtils.dp2px(this.context, 10), 0);
        this.addView(this.countdownText, countdownLayoutParams);
        this.countdownText.setTextColor(Color.WHITE);
        this.countdownText.setTextSize(13);
        this.countdownText.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams adIconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        adIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        adIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int margin = LkUtils.dp2px(this.context, 2);
        adIconLayoutParams.setMargins(margin, 0, 0, margin);
        this.addView(this.adIcon, adIconLayoutParams);
        this.adIcon.setImageResource(ResourceUtils.getResourceId(this.context, "drawable", "lk_icon_ad"));
        // Stays invisible until a creative has loaded and the countdown starts.
        this.setVisibility(View.INVISIBLE);
        // Returning true also consumes ACTION_DOWN, which is what lets this listener receive the
        // ACTION_UP that counts as a tap.
        this.bgImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Taps that LkUtils.isFastClick flags are ignored, so one gesture does not
                    // report and open the page twice.
                    if (!LkUtils.isFastClick()) {
                        reportEvent(1);
                        // Stops the countdown so it cannot finish the activity or start the target
                        // intent on its own while the landing page opens.
                        if (handler != null && countdownRunnable != null) {
                            handler.removeCallbacks(countdownRunnable);
                        }

                        Activity act = activityRef.get();
                        if (act != null) {
                            act.finish();
                        }

                        if (listener != null) {
                            listener.onClick();
                        }

                        // The target intent is handed on rather than started here; LkWebActivity
                        // starts it when the user leaves the page. The just-finished activity is
                        // still the context used to launch it.
                        LkWebActivity.start(act, adData.host, adData.key, adData.url, targetIntent,
                                adData.wifiCancel, adData.nonWifiCancel, adData.autoOpen);
                    }
                }
                return true;
            }
        });
        // Same click path as for bgImage, used when the creative is a GIF.
        this.gifView.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!LkUtils.isFastClick()) {
                        reportEvent(1);
                        if (handler != null && countdownRunnable != null) {
                            handler.removeCallbacks(countdownRunnable);
                        }

                        Activity act = activityRef.get();
                        if (act != null) {
                            act.finish();
                        }

                        if (listener != null) {
                            listener.onClick();
                        }

                        LkWebActivity.start(act, adData.host, adData.key, adData.url, targetIntent,
                                adData.wifiCancel, adData.nonWifiCancel, adData.autoOpen);
                    }
                }

                return true;
            }
        });
        // Skip: notifies the listener, then leaves through the same exit as a timeout.
        this.closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }

                finishAndJump();
            }
        });
    }

    /**
     * Common exit for timeout, skip and load failures. Removing the tick first stops a posted
     * countdown from calling this again. If the weak reference has been cleared, nothing is
     * finished or started; a null target intent only finishes the activity.
     */
    final void finishAndJump() {
        if (this.handler != null && countdownRunnable != null) {
            this.handler.removeCallbacks(this.countdownRunnable);
        }

        Activity activity = this.activityRef.get();
        if (activity != null) {
            activity.finish();
            if (this.targetIntent != null) {
                activity.startActivity(this.targetIntent);
            }

        }
    }

    /**
     * Stops the countdown and drops the activity, handler, runnable and ad data. With the handler
     * null, a creative that loads afterwards is drawn into its image view, but this view stays
     * hidden, no exposure is reported and no countdown starts.
     */
    public void destroy() {
        if (this.handler != null && this.countdownRunnable != null) {
            this.handler.removeCallbacks(this.countdownRunnable);
        }

        if (this.activityRef != null) {
            this.activityRef.clear();
        }

        this.handler = null;
        this.countdownRunnable = null;
        this.adData = null;
    }

    /**
     * Requests the ad for adId and drives the rest of the display from the callbacks. Each failure
     * path reports a code to the listener and calls finishAndJump, so the host moves on instead of
     * waiting on an empty view.
     */
    public void loadLk(int adId) {
        AdLoadRequest adRequest = new AdLoadRequest.AdRequestBuilder(this.context).setAdId(adId).build();
        // The appKey check only runs when a listener is set; without one, the request is sent even
        // if appKey is empty.
        if (this.listener != null && TextUtils.isEmpty(adRequest.appKey)) {
            this.listener.onFail(1000, "appKey not set,are you init LkSDK ? ");
            this.finishAndJump();
        } else {
            RequestCallback callback = new RequestCallback() {
                @Override
                public final void onFail(int errorCode, String msg) {
                    if (listener != null) {
                        listener.onFail(errorCode, msg);
                    }

                    finishAndJump();
                }

                @Override
                public final void onSuccess(Object response) {
                    // Stored before validation so reportEvent and the click handlers can read it
                    // later.
                    adData = (AdData) response;
                    // This view accepts only ad type 6. Any other type is reported as code -1, the
                    // view is removed from layout and the host moves on.
                    if (adData.adType != 6) {
                        if (listener != null) {
                            listener.onFail(-1, "广告位id类型与显示控件类型不一致");
                        }

                        setVisibility(View.GONE);
                        finishAndJump();
                    } else {
                        String imageUrl = adData.imageUrl;
                        if (TextUtils.isEmpty(imageUrl)) {
                            if (listener != null) {
                                listener.onFail(-1, "imageUrl is empty");
                            }

                            finishAndJump();
                        } else {
                            // Chooses the renderer by a case-insensitive .gif suffix on the URL: a
                            // URL ending in .GIF counts as a GIF, while one with a query string
                            // after .gif is treated as a static image.
                            final boolean isGif = imageUrl.toLowerCase(Locale.getDefault()).endsWith(".gif");
                            final View imageView = isGif ? gifView : bgImage;
                            if (adData.showClose) {
                                closeButton.setVisibility(VISIBLE);
                            } else {
                                closeButton.setVisibility(GONE);
                                // With the skip button gone, ALIGN_PARENT_RIGHT is added to the
                                // countdown's rules so it is pinned to the right edge.
                                LayoutParams lp = (LayoutParams) LkShView.this.countdownText.getLayoutParams();
                                lp.addRule(ALIGN_PARENT_RIGHT);
                            }

                            if (adData.showAdIcon) {
                                adIcon.setVisibility(VISIBLE);
                            } else {
                                adIcon.setVisibility(GONE);
                            }

                            // Each loaded callback acts only when it matches the chosen type. A
                            // bitmap delivered for a GIF URL, or bytes for a static one, are
                            // dropped without showing the ad and without a failure.
                            ImageCallback imgCallback = new ImageCallback() {
                                @Override
                                public final void onBitmapLoaded(Bitmap bitmap) {
                                    if (!isGif) {
                                        bgImage.setVisibility(VISIBLE);
                                        gifView.setVisibility(GONE);
                                        bgImage.setImageBitmap(bitmap);
                                        if (handler != null) {
                                            // The countdown is set and shown, the exposure is
                                            // reported and the first tick is posted before the
                                            // listener hears of success. For duration 3 the text
                                            // reads 3, then 2, then 1, and the third tick reaches
                                            // 0 and calls finishAndJump about three seconds after
                                            // display.
                                            countdown = adData.duration;
                                            updateCountdown();
                                            setVisibility(VISIBLE);
                                            reportEvent(0);
                                            countdownRunnable = new CountdownRunnable();
                                            handler.postDelayed(countdownRunnable, 1000L);
                                            if (listener != null) {
                                                listener.onSuccess();
                                                listener.onExposure();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public final void onGifLoaded(byte[] bytes) {
                                    if (isGif) {
                                        gifView.setVisibility(VISIBLE);
                                        bgImage.setVisibility(GONE);
                                        gifView.setMovie(bytes);
                                        if (handler != null) {
                                            // Same display sequence as the static branch.
                                            countdown = adData.duration;
                                            updateCountdown();
                                            setVisibility(VISIBLE);
                                            reportEvent(0);
                                            countdownRunnable = new CountdownRunnable();
                                            handler.postDelayed(countdownRunnable, 1000L);
                                            if (listener != null) {
                                                listener.onSuccess();
                                                listener.onExposure();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public final void onLoadFailed(String msg) {
                                    if (listener != null) {
                                        // Image failures are reported with code 1010.
                                        listener.onFail(1010, msg);
                                    }

                                    finishAndJump();
                                }
                            };
                            ImageLoader.getInstance().load(imageUrl, imageView, imgCallback);
                        }

                    }
                }
            };
            // A fresh AdData is passed as the response parser, and onSuccess casts the result back
            // to AdData.
            RequestManager.getInstance().request(adRequest, new AdData(), callback);
        }
    }

    public void setLkListener(LkShListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the activity that hosts this splash and the intent to start when the splash is left.
     * Holding only a weak reference keeps the view from keeping the activity alive.
     */
    public void setTargetClass(Activity activity, Intent targetIntent) {
        this.activityRef = new WeakReference<>(activity);
        this.targetIntent = targetIntent;
    }

    // Ticks once per second; leaves the splash when the countdown runs out.
    private final class CountdownRunnable implements Runnable {
        @Override
        public void run() {
            // The decrement comes before the check, so duration 1 leaves on the first tick. A
            // duration of 0 or below shows its value once and also leaves on the first tick.
            countdown--;
            if (countdown <= 0) {
                finishAndJump();
            } else {
                updateCountdown();
                // A null handler here means destroy ran, and the tick chain stops.
                if (handler != null) {
                    handler.postDelayed(this, 1000L);
                }
            }
        }
    }
}
