/*
 * Shows one floating ad as a 75dp square image, shaped according to the Buoy_shape attribute and
 * centred in this layout. The constructor builds a container holding the image, a GIF view, a
 * close button and an ad badge, then hides everything. loadLk fetches ad data, accepts only adType
 * 4 or 5, loads the image through ImageLoader and reveals the view on success. adInfo, set by the
 * load, feeds the click handlers and reportEvent.
 */
package com.fc.lk.sdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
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

public class LkBuoyView extends RelativeLayout implements BaseListener {
    private Context context;

    /**
     * Read from Buoy_shape (default 0) and passed unchanged to CircleImageView; this class itself
     * does not interpret it.
     */
    private int shape;

    private AdData adInfo;

    private LkListener listener;

    private CircleImageView circleImage;

    private ImageView adIcon;

    private ImageView closeButton;

    private GifView adGif;

    private RelativeLayout container;

    public LkBuoyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LkBuoyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Unlike the banner, defStyle is forwarded as the default style attribute, so a style
        // supplied that way can set Buoy_shape.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                ResourceUtils.getStyleable(context, "Buoy_shape"), defStyle, 0);
        shape = ta.getInt(ResourceUtils.getResourceId(context, "styleable", "LkBuoyView_Buoy_shape"), 0);
        ta.recycle();

        LkUtils.init(context);
        ImageLoader.getInstance().init(context.getApplicationContext());


        // Built only when the layout has no children yet; the image callbacks' null checks cover
        // the case where these fields stay null.
        if (getChildCount() == 0) {

            container = new RelativeLayout(context);

            circleImage = new CircleImageView(context, shape);
            adIcon = new ImageView(context);
            closeButton = new ImageView(context);
            adGif = new GifView(context);
            adGif.setVisibility(GONE);
            final int padding = LkUtils.dp2px(context, 2.0f);
            // The container is a fixed 75dp square centred in this layout, so the view's own size
            // only changes the empty space around it.
            LayoutParams rlp = new LayoutParams(LkUtils.dp2px(context, 75.0f),
                    LkUtils.dp2px(context, 75.0f));
            rlp.addRule(CENTER_IN_PARENT);
            this.addView(container, rlp);


            // The close button and badge are added to the container rather than to this layout, so
            // they sit on the corners of the 75dp image; later children draw over earlier ones.
            container.addView(circleImage, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            container.addView(adGif, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            rlp.addRule(ALIGN_PARENT_TOP);
            rlp.addRule(ALIGN_PARENT_RIGHT);
            container.addView(closeButton, rlp);
            closeButton.setPadding(0, padding, padding, 0);
            closeButton.setImageResource(ResourceUtils.getResourceId(context, "drawable",
                    "lk_icon_close"));

            rlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            rlp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
            rlp.addRule(ALIGN_PARENT_LEFT);
            rlp.setMargins(padding, 0, 0, padding);
            container.addView(adIcon, rlp);
            adIcon.setImageResource(ResourceUtils.getResourceId(context, "drawable",
                    "lk_icon_ad"));
            // Close notifies the listener and hides the whole view; the ad data is kept.
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClose();
                    }
                    setVisibility(GONE);
                }
            });

            // Taps flagged by LkUtils.isFastClick are dropped; otherwise a click event is
            // reported, the listener is told, and LkWebActivity is opened with the ad's fields.
            circleImage.setOnClickListener(new OnClickListener() {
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
            // GIF taps follow the same path, so either visible view counts as the click.
            adGif.setOnClickListener(new OnClickListener() {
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
        // Hidden until loadLk shows an image.
        setVisibility(GONE);
    }

    /**
     * Event 0 marks an impression and 1 marks a click; the report's result is ignored, and nothing
     * is sent without adInfo.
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
     * Removes the container and clears adInfo, after which reportEvent sends nothing.
     */
    @Override
    public void destory() {
        removeAllViews();
        adInfo = null;
    }

    @Override
    public void loadLk(int adid) {
        AdLoadRequest request = new AdLoadRequest.AdRequestBuilder(context).setAdId(adid).build();
        // With a listener set, an empty appKey ends the load with code 1000 before any network
        // call.
        if (listener != null && TextUtils.isEmpty(request.appKey)) {
            listener.onFail(1000, "appKey not set,are you init LkSDK ? ");
        } else {
            RequestManager.getInstance().request(request, new AdData(), new RequestCallback() {
                @Override
                public void onSuccess(Object data) {
                    adInfo = (AdData) data;
                    // Only adType 4 or 5 fits this view; the shape attribute plays no part in the
                    // check, unlike Br_size in the banner.
                    if (adInfo.adType != 4 && adInfo.adType != 5) {
                        if (listener != null) {
                            listener.onFail(-1, "广告位id类型与显示控件类型不一致");
                        }
                        setVisibility(GONE);
                    } else {
                        String url = adInfo.imageUrl;
                        if (TextUtils.isEmpty(url)) {
                            if (listener != null) {
                                listener.onFail(-1, "the AD imageUrl is empty");
                            }
                            setVisibility(GONE);
                        } else {
                            // A case-insensitive .gif suffix picks the GIF view and decides which
                            // loader callback is honoured.
                            final boolean isGif = url.toLowerCase(Locale.getDefault()).endsWith(".gif");
                            final View v = isGif ? adGif : circleImage;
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
                                    // Ignored when a bitmap arrives for a GIF URL; otherwise the
                                    // circle image is shown, the view revealed and an impression
                                    // reported, followed by onSuccess and onExposure.
                                    if (!isGif && circleImage != null && adGif != null) {
                                        circleImage.setVisibility(VISIBLE);
                                        adGif.setVisibility(GONE);
                                        circleImage.setImageBitmap(bitmap);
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
                                    // Raw GIF bytes go to adGif, and the circle image is hidden.
                                    if (isGif && circleImage != null && adGif != null) {
                                        adGif.setVisibility(VISIBLE);
                                        circleImage.setVisibility(GONE);
                                        adGif.setMovie(data);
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
                                        // Image load failures are reported with code 1010 and hide
                                        // the view.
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
                    // Request failures forward the request layer's code and message unchanged.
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

}
