/*
 * Shows one banner ad inside a RelativeLayout. The constructor reads the Br_size attribute, builds
 * the child views and hides the layout. loadLk then fetches ad data through RequestManager, checks
 * that the ad type fits the chosen size, and loads the image through ImageLoader. The fetched data
 * lands in adInfo, which the click handlers and reportEvent read afterwards. The view becomes
 * visible only when the image or GIF arrives, and every failure path calls the listener's onFail
 * and hides it.
 */
package com.fc.lk.sdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fc.lk.sdk.common.display.LkUtils;
import com.fc.lk.sdk.image.ImageCallback;
import com.fc.lk.sdk.image.ImageLoader;
import com.fc.lk.sdk.impl.BaseListener;
import com.fc.lk.sdk.impl.LkListener;
import com.fc.lk.sdk.network.AdData;
import com.fc.lk.sdk.network.AdLoadRequest;
import com.fc.lk.sdk.network.AdRequest;
import com.fc.lk.sdk.network.ClickReportParser;
import com.fc.lk.sdk.network.RequestCallback;
import com.fc.lk.sdk.network.RequestManager;
import com.fc.lk.sdk.utils.ResourceUtils;

import java.util.Locale;

public class LkBrView extends RelativeLayout implements BaseListener {
    private Context context;

    /**
     * Drives both the measured height ratio and which adType loadLk accepts.
     */
    private BrSize size;

    /**
     * Set by each successful load and cleared by destory; reportEvent sends nothing while it is
     * null.
     */
    private AdData adInfo;

    /**
     * Optional: every callback site checks it for null, so a view without a listener still loads
     * and shows ads silently.
     */
    private LkListener listener;

    private ImageView imageView;

    /**
     * Stacked over imageView at the same size; each load makes only one of the two visible, picked
     * by whether the URL ends in .gif.
     */
    private GifView gifView;

    private ImageView adIcon;

    private ImageView closeButton;

    public LkBrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LkBrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        TypedArray ta = context.obtainStyledAttributes(attrs,
                ResourceUtils.getStyleable(context, "Br_size"), 0, 0);
        // The attribute defaults to 1 when unset; only the value 0 selects BIG, and any other
        // value, including 1, falls back to SMALL.
        int sizeValue = ta.getInt(ResourceUtils.getResourceId(context, "styleable", "LkBrView_Br_size"), 1);
        if (sizeValue == 0) {
            size = BrSize.BIG;
        } else {
            size = BrSize.SMALL;
        }
        // Returns the TypedArray to the system pool; it must not be read after this.
        ta.recycle();

        // Both helpers are initialised here so the utilities and the shared image loader are ready
        // before any load call; the loader is handed the application context rather than the
        // view's context.
        LkUtils.init(context);
        ImageLoader.getInstance().init(context.getApplicationContext());

        // Children are built only when the layout has none yet, so otherwise these fields stay
        // null, which is what the image callbacks' null checks guard against.
        if (getChildCount() == 0) {

            imageView = new ImageView(context);
            adIcon = new ImageView(context);
            closeButton = new ImageView(context);
            gifView = new GifView(context);
            gifView.setVisibility(GONE);
            final int padding = LkUtils.dp2px(context, 2.0f);

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Multiplying before dividing keeps precision in integer math: with a 1080-pixel
            // screen width and a size of width 600 and height 150, h = 1080 * 150 / 600 = 270.
            int h = (metrics.widthPixels * size.height) / size.width;
            // The initial layout params span the full screen width at that proportional height;
            // onMeasure later recomputes the height from whatever width the parent actually
            // offers.
            setLayoutParams(new LayoutParams(metrics.widthPixels, h));

            LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            // Children added later are drawn on top, so the image and GIF sit underneath while the
            // close button and ad badge overlay them.
            this.addView(imageView, rlp);
            // FIT_XY stretches the bitmap to fill the banner's aspect ratio instead of cropping or
            // letterboxing it.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            LayoutParams gifLp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            this.addView(gifView, gifLp);

            rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            rlp.addRule(ALIGN_PARENT_TOP);
            rlp.addRule(ALIGN_PARENT_RIGHT);
            this.addView(closeButton, rlp);
            // Padding is 2dp converted to pixels, keeping the close icon just off the top-right
            // corner.
            closeButton.setPadding(0, padding, padding, 0);
            closeButton.setImageResource(ResourceUtils.getResourceId(context, "drawable",
                    "lk_icon_close"));

            rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            rlp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            rlp.addRule(ALIGN_PARENT_LEFT);
            rlp.setMargins(padding, 0, 0, padding);
            this.addView(adIcon, rlp);
            adIcon.setImageResource(ResourceUtils.getResourceId(context, "drawable",
                    "lk_icon_ad"));
            // Closing notifies the listener first and then only hides the view; adInfo and the
            // children stay, so a later successful loadLk can show it again.
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClose();
                    }
                    setVisibility(GONE);
                }
            });
            // A tap that LkUtils.isFastClick flags as a rapid repeat is ignored; otherwise a click
            // event is reported, the listener is told, and LkWebActivity is opened with the ad's
            // host, key, url and remaining adInfo fields.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!LkUtils.isFastClick()) {
                        reportEvent(1);
                        if (listener != null) {
                            listener.onClick();
                        }
                        LkWebActivity.start(getContext(), adInfo.host, adInfo.key,
                                adInfo.url, null, adInfo.wifiCancel, adInfo.nonWifiCancel, adInfo.autoOpen);
                    }
                }
            });
            // Same handling as the static image, so a click counts whichever of the two views is
            // showing.
            gifView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!LkUtils.isFastClick()) {
                        reportEvent(1);
                        if (listener != null) {
                            listener.onClick();
                        }
                        LkWebActivity.start(getContext(), adInfo.host, adInfo.key,
                                adInfo.url, null, adInfo.wifiCancel, adInfo.nonWifiCancel, adInfo.autoOpen);
                    }
                }
            });
        }
        // The banner stays hidden until loadLk delivers a displayable image.
        setVisibility(GONE);
    }

    /**
     * Sends a fire-and-forget event for the current ad: loadLk passes 0 once the image is shown,
     * and the click handlers pass 1. Both outcomes are ignored by the empty callback, and nothing
     * is sent while adInfo is null, for instance after destory.
     */
    private void reportEvent(int eventType) {
        if (adInfo != null) {
            AdRequest.AdRequestBuilder builder = new AdRequest.AdRequestBuilder();
            builder.eventType = eventType;
            builder.host = adInfo.host;
            builder.key = adInfo.key;
            AdRequest request = builder.build();
            RequestManager.getInstance().request(request, new ClickReportParser(), new RequestCallback() {
                @Override
                public void onSuccess(Object data) {
                }

                @Override
                public void onFail(int code, String msg) {
                }
            });
        }
    }

    /**
     * Drops every child and the ad data, so later reportEvent calls send nothing.
     */
    @Override
    public void destory() {
        removeAllViews();
        adInfo = null;
    }

    @Override
    public void loadLk(int adid) {
        AdLoadRequest request = new AdLoadRequest.AdRequestBuilder(context).setAdId(adid).build();
        // The request's appKey is checked before any network call; when it is empty and a listener
        // is set, the load stops with code 1000.
        if (listener != null && TextUtils.isEmpty(request.appKey)) {
            listener.onFail(1000, "appKey not set,are you init LkSDK ? ");
        } else {
            RequestManager.getInstance().request(request, new AdData(), new RequestCallback() {
                @Override
                public void onSuccess(Object data) {
                    adInfo = (AdData) data;
                    // the view size decides which banner ad type it accepts
                    boolean chkType = false;
                    if (size != null) {
                        // A size whose height is 150 accepts only adType 2, and any other size
                        // accepts only adType 1. The opposite type gets a hint naming the other
                        // Br_size value, and any third type gets a generic mismatch message. With
                        // no size, every type passes.
                        if (size.height == 150) {
                            if (adInfo.adType == 1) {
                                if (listener != null) {
                                    listener.onFail(-1, "please set app:Br_size=\"Br_small\"");
                                }
                            } else if (adInfo.adType == 2) {
                                chkType = true;
                            } else {
                                if (listener != null) {
                                    listener.onFail(-1, "广告位id类型与显示控件类型不一致");
                                }
                            }
                        } else {
                            if (adInfo.adType == 1) {
                                chkType = true;
                            } else if (adInfo.adType == 2) {
                                if (listener != null) {
                                    listener.onFail(-1, "please set app:Br_size=\"Br_big\"");
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFail(-1, "广告位id类型与显示控件类型不一致");
                                }
                            }
                        }
                    } else {
                        chkType = true;
                    }

                    // A rejected type has already been reported to the listener, so only hiding is
                    // left.
                    if (!chkType) {
                        setVisibility(GONE);
                    } else {
                        String url = adInfo.imageUrl;
                        if (TextUtils.isEmpty(url)) {
                            if (listener != null) {
                                listener.onFail(-1, "the AD imageUrl is empty");
                            }
                            setVisibility(GONE);
                        } else {
                            // The suffix check is case-insensitive, so .GIF also counts; the
                            // result picks the target view and decides which loader callback is
                            // honoured.
                            final boolean isGif = url.toLowerCase(Locale.getDefault()).endsWith(".gif");
                            final View v = isGif ? gifView : imageView;
                            // Close button and ad badge visibility follow the ad data on every
                            // load, replacing the previous ad's settings.
                            if (adInfo.showClose) {
                                closeButton.setVisibility(VISIBLE);
                            } else {
                                closeButton.setVisibility(GONE);
                            }
                            if (adInfo.showAdIcon) {
                                adIcon.setVisibility(VISIBLE);
                            } else {
                                adIcon.setVisibility(GONE);
                            }
                            ImageLoader.getInstance().load(url, v, new ImageCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap) {
                                    // The isGif check drops a bitmap delivered for a GIF URL. When
                                    // accepted, the GIF view is hidden, the layout revealed, and
                                    // the impression reported before onSuccess and onExposure fire
                                    // together.
                                    if (!isGif && imageView != null && gifView != null) {
                                        imageView.setVisibility(VISIBLE);
                                        gifView.setVisibility(GONE);
                                        imageView.setImageBitmap(bitmap);
                                        setVisibility(VISIBLE);
                                        reportEvent(0);
                                        if (listener != null) {
                                            listener.onSuccess();
                                            listener.onExposure();
                                        }
                                    }
                                }

                                @Override
                                public void onGifLoaded(byte[] data) {
                                    // Mirror of the bitmap path: raw GIF bytes go to
                                    // GifView.setMovie and the static image is hidden.
                                    if (isGif && imageView != null && gifView != null) {
                                        gifView.setVisibility(VISIBLE);
                                        imageView.setVisibility(GONE);
                                        gifView.setMovie(data);
                                        setVisibility(VISIBLE);
                                        reportEvent(0);
                                        if (listener != null) {
                                            listener.onSuccess();
                                            listener.onExposure();
                                        }
                                    }
                                }

                                @Override
                                public void onLoadFailed(String failMsg) {
                                    if (listener != null) {
                                        // Image failures use code 1010, distinct from the 1000
                                        // used for a missing appKey and the -1 used for type or
                                        // URL problems.
                                        listener.onFail(1010, failMsg);
                                    }
                                    setVisibility(GONE);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    // Request failures pass the request layer's own code and message through
                    // unchanged and hide the view.
                    if (listener != null) {
                        listener.onFail(code, msg);
                    }
                    setVisibility(GONE);
                }
            });
        }
    }

    @Override
    public void setLkListener(LkListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the width the parent offers and forces an exact height with the same ratio as the
     * constructor, so the banner keeps its aspect whatever layout_height is set; the width spec
     * passes through untouched.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division truncates the fraction, just as in the constructor.
        int h = width * size.height / size.width;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
