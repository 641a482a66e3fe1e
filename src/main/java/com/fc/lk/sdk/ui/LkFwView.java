/*
 * Shows a single ad inside a fixed-ratio layout that stacks a picture layer, an animated-GIF layer
 * and a web layer under a close button and an ad badge. loadLk requests ad data and, on success,
 * fills either the web layer with HTML content or one picture layer from an image URL. It then
 * reports a display event and notifies the listener. The view stays hidden until content is ready,
 * and it is hidden again on failure or when closed. Taps on a content layer report a click event
 * and open LkWebActivity with the host, key and url of the ad stored by loadLk.
 */
package com.fc.lk.sdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

/**
 * Implements BaseListener so it is driven through the same setLkListener, loadLk and destory calls
 * as LkItView.
 */
public class LkFwView extends RelativeLayout implements BaseListener {
	/**
	 * Set by loadLk on success and cleared by destory. reportEvent does nothing while it is null,
	 * and the click handlers read its host, key, url and cancel flags.
	 */
	private AdData adInfo;
	private Context context;
	private WebView webView;
	ImageView imageView;
	private ImageView closeButton;
	private ImageView adBadge;
	GifView gifView;
	/**
	 * Chosen once in the constructor from the Fw_size attribute. Its width and height fields give
	 * the aspect ratio for both the initial layout params and onMeasure.
	 */
	private BrSize sizeMode;

	public LkFwView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LkFwView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		TypedArray a = this.context.obtainStyledAttributes(attrs,
				ResourceUtils.getStyleable(this.context, "Fw_size"), 0, 0);
		// Attribute value 0 selects SIZE_1. The value 1, which is the default when the attribute
		// is absent, and any other value select SIZE_2.
		int mode = a.getInt(ResourceUtils.getResourceId(this.context,
				"styleable", "LkFwView_Fw_size"), 1);
		switch (mode) {
		case 0:
			this.sizeMode = BrSize.SIZE_1;
			break;
		case 1:
		default:
			this.sizeMode = BrSize.SIZE_2;
		}
		a.recycle();
		// Both helpers are initialised here, before dp2px and the image loader are used below and
		// in loadLk.
		LkUtils.init(this.context);
		ImageLoader.getInstance().init(
				this.context.getApplicationContext());

		// At construction no children have been added yet, so this block builds the layers that
		// the settings and listeners after it dereference.
		if (getChildCount() == 0) {

			this.imageView = new ImageView(this.context);
			this.gifView = new GifView(this.context);
			this.gifView.setVisibility(View.GONE);
			this.webView = new WebView(this.context);
			this.adBadge = new ImageView(this.context);
			this.closeButton = new ImageView(this.context);
			int padding = LkUtils.dp2px(this.context, 2.0F);
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) this.context
					.getSystemService(Context.WINDOW_SERVICE);
			// The view's starting width is the full screen width in pixels, read from the default
			// display.
			wm.getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			// Integer math: with width 1080 and a ratio of 4 by 3, the height is 1080 * 3 / 4 =
			// 810. The multiply happens before the divide so precision is not lost.
			int height = screenWidth * this.sizeMode.height
					/ this.sizeMode.width;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					screenWidth, height);
			setLayoutParams(params);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Layers are added in this order, so the web view is drawn above the GIF view, which
			// is above the image view. loadLk hides the layers not in use.
			addView(this.imageView, imageParams);
			this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			RelativeLayout.LayoutParams gifParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(this.gifView, gifParams);
			RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(this.webView, webParams);
			RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The close button sits in the top-right corner above the content layers.
			closeParams.addRule(ALIGN_PARENT_TOP);
			closeParams.addRule(ALIGN_PARENT_RIGHT);
			addView(this.closeButton, closeParams);
			this.closeButton.setPadding(0, padding, padding, 0);
			this.closeButton.setImageResource(ResourceUtils.getResourceId(
					this.context, "drawable", "lk_icon_close"));
			RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			badgeParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
			badgeParams.addRule(ALIGN_PARENT_LEFT);
			// The badge reuses the 2dp padding value as its left and bottom margins.
			badgeParams.setMargins(padding, 0, 0, padding);
			addView(this.adBadge, badgeParams);
			this.adBadge.setImageResource(ResourceUtils.getResourceId(
					this.context, "drawable", "lk_icon_ad"));

			this.closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (LkFwView.this.listener != null) {
						LkFwView.this.listener.onClose();
					}
					// Closing only hides this view. The loaded ad and the web view are kept until
					// destory.
					LkFwView.this.setVisibility(View.GONE);
				}
			});
		}
		WebSettings webSettings = this.webView.getSettings();
		// JavaScript is on so scripts in the HTML ad content run, while form-data saving and zoom
		// are turned off.
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setDefaultTextEncodingName("UTF-8");
		// setDisplayZoomControls exists only from Honeycomb on, so older releases skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		// The web view follows the normal HTTP cache headers.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setLoadsImagesAutomatically(true);
		setScrollContainer(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		this.webView.setWebViewClient(new WebViewClient() {
			// The whole view is hidden while a page loads and shown once it finishes, so an HTML
			// ad becomes visible only through this callback, not in loadLk.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(LkFwView.this.webView, url);
				LkFwView.this.setVisibility(View.VISIBLE);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				LkFwView.this.setVisibility(View.GONE);
			}
		});
		// chromeClient has a field initialiser, so it is already assigned when the constructor
		// body reaches this line, even though it is declared further down.
		this.webView.setWebChromeClient(this.chromeClient);
		// Starts hidden. The success paths in loadLk or onPageFinished make it visible.
		setVisibility(View.GONE);

		// All three click listeners follow one sequence: skip if LkUtils reports a fast repeat
		// click, send event type 1, tell the listener, then open LkWebActivity with the ad's
		// fields.
		this.webView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!LkUtils.isFastClick()) {
					reportEvent(1);
					if (LkFwView.this.listener != null) {
						LkFwView.this.listener.onClick();
					}
					LkWebActivity.start(LkFwView.this.getContext(),
							LkFwView.this.adInfo.host, LkFwView.this.adInfo.key,
							LkFwView.this.adInfo.url, null, LkFwView.this.adInfo.wifiCancel,LkFwView.this.adInfo.nonWifiCancel,LkFwView.this.adInfo.autoOpen);
				}
			}
		});
		this.imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!LkUtils.isFastClick()) {
					reportEvent(1);
					if (LkFwView.this.listener != null) {
						LkFwView.this.listener.onClick();
					}
					LkWebActivity.start(LkFwView.this.getContext(),
							LkFwView.this.adInfo.host, LkFwView.this.adInfo.key,
							LkFwView.this.adInfo.url, null, LkFwView.this.adInfo.wifiCancel,LkFwView.this.adInfo.nonWifiCancel,LkFwView.this.adInfo.autoOpen);
				}
			}
		});
		this.gifView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!LkUtils.isFastClick()) {
					reportEvent(1);
					if (LkFwView.this.listener != null) {
						LkFwView.this.listener.onClick();
					}
					LkWebActivity.start(
							LkFwView.this.getContext(),
							LkFwView.this.adInfo.host, LkFwView.this.adInfo.key,
							LkFwView.this.adInfo.url, null,
							LkFwView.this.adInfo.wifiCancel,LkFwView.this.adInfo.nonWifiCancel,LkFwView.this.adInfo.autoOpen);
				}
			}
		});
		// A short touch that barely moves counts as a click on the web content
		this.webView.setOnTouchListener(new OnTouchListener() {
			// Where and when the current touch went down, compared against the values on
			// ACTION_UP.
			private float downX;
			private float downY;
			private long downTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					this.downX = event.getX();
					this.downY = event.getY();
					this.downTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					float upX = event.getX();
					float upY = event.getY();

					float min = LkUtils.dp2px(LkFwView.this.context, 2.0F);
					float dx = Math.abs(upX - this.downX);
					float dy = Math.abs(upY - this.downY);
					long timeDiff = System.currentTimeMillis() - this.downTime;
					// Example: if dp2px returns 4 px for 2dp, a release 3 px to the right of the
					// press after 200 ms counts as a tap. A move of 5 px, or a hold of 1000 ms or
					// more, does not.
					if ((dx < min) && (dy < min) && (timeDiff < 1000L)) {

						if (LkUtils.isFastClick()) {
							return false;
						}
						reportEvent(1);

						if (LkFwView.this.listener != null) {
							LkFwView.this.listener.onClick();
						}
						LkWebActivity.start(LkFwView.this
								.getContext(), LkFwView.this.adInfo.host,
								LkFwView.this.adInfo.key, LkFwView.this.adInfo.url, null,
								LkFwView.this.adInfo.wifiCancel,LkFwView.this.adInfo.nonWifiCancel,LkFwView.this.adInfo.autoOpen);

					}
					break;
				}

				// Returning false leaves the event to the WebView itself, so scrolling and link
				// handling still get the touch after this check.
				return false;
			}
		});
	}

	LkListener listener;
	private WebChromeClient chromeClient = new WebChromeClient() {
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult res) {
			// Alerts are confirmed at once and true is returned, so no alert dialog appears and
			// the page's script continues.
			res.confirm();
			return true;
		}

		public boolean onConsoleMessage(ConsoleMessage msg) {
			// Returning false leaves console messages to the default WebChromeClient handling.
			return false;
		}
	};

	/**
	 * Sends a fire-and-forget event request for the current ad: 0 is sent when the ad is shown and
	 * 1 when it is clicked. Both callbacks are empty, so neither the caller nor the listener sees
	 * the outcome.
	 */
	final void reportEvent(int eventType) {
		if (adInfo != null) {
			AdRequest.AdRequestBuilder builder = new AdRequest.AdRequestBuilder();
			builder.eventType = eventType;
			builder.host = adInfo.host;
			builder.key = adInfo.key;
			AdRequest request = builder.build();
			RequestManager.getInstance().request(request,
					new ClickReportParser(), new RequestCallback() {
						@Override
						public void onFail(int code, String message) {

						}

						@Override
						public void onSuccess(Object data) {

						}
					});
		}
	}

	@Override
	public void destory() {
		// Removes every layer and destroys the web view. Nulling adInfo makes later reportEvent
		// calls do nothing.
		this.removeAllViews();
		this.webView.destroy();
		adInfo = null;
	}

	@Override
	public void loadLk(int adPosition) {
		AdLoadRequest request = new AdLoadRequest.AdRequestBuilder(
				context).setAdId(
				adPosition).build();
		// The early return happens only when a listener is set and appKey is empty, and it reports
		// code 1000. With no listener, the request is sent whatever appKey holds.
		if (!(listener == null || !TextUtils.isEmpty(request.appKey))) {
			listener.onFail(1000, "appKey not set,are you init LkSDK ? ");
			return;
		}

		// The AdData instance passed here serves as the response parser, and the parsed result
		// comes back in onSuccess.
		RequestManager.getInstance().request(request, new AdData(),
				new RequestCallback() {
					@Override
					public void onFail(int code, String message) {

						if (listener != null) {
							listener.onFail(code, message);
						}
						// A request failure leaves the view hidden.
						setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(Object data) {
						adInfo = (AdData) data;
						// This view shows only ad type 7. Any other type fails with code -1 and
						// hides the view.
						if (adInfo.adType == 7) {
							// HTML content goes to the WebView, otherwise the image URL is loaded
							String contents = adInfo.content;
							if (!TextUtils.isEmpty(contents)) {
								imageView.setVisibility(View.GONE);
								gifView.setVisibility(View.GONE);
								webView.setVisibility(View.VISIBLE);

								// Empty base URL and history URL: the HTML is loaded straight from
								// the content string.
								webView.loadDataWithBaseURL("", contents,
										"text/html", "UTF-8", "");
								if (adInfo.showClose) {
									closeButton.setVisibility(View.VISIBLE);
								} else {
									closeButton.setVisibility(View.GONE);
								}
								if (adInfo.showAdIcon) {
									adBadge.setVisibility(View.VISIBLE);
								} else {
									adBadge.setVisibility(View.GONE);
								}
								// The display event, onSuccess and onExposure fire right after
								// loading starts, before onPageFinished makes the view visible.
								reportEvent(0);
								if (listener != null) {
									listener.onSuccess();
									listener.onExposure();
								}

							} else {
								webView.setVisibility(View.GONE);
								String imageUrls = adInfo.imageUrl;

								if (!TextUtils.isEmpty(imageUrls)) {
									// Chooses the layer by suffix after lower-casing, so a URL
									// ending in .GIF also goes to gifView. A URL with a query
									// string after .gif, such as a.gif?x=1, goes to imageView.
									final boolean isGif = imageUrls
											.toLowerCase(Locale.getDefault())
											.endsWith(".gif");
									View imgView = isGif ? gifView : imageView;
									if (adInfo.showClose) {
										closeButton.setVisibility(View.VISIBLE);
									} else {
										closeButton.setVisibility(View.GONE);
									}
									if (adInfo.showAdIcon) {
										adBadge.setVisibility(View.VISIBLE);
									} else {
										adBadge.setVisibility(View.GONE);
									}
									ImageLoader.getInstance().load(imageUrls,
											imgView, new ImageCallback() {
												@Override
												public void onBitmapLoaded(
														Bitmap bmp) {

													// Each loader callback returns early unless it
													// matches the layer picked from the URL suffix.
													if (isGif)
														return;

													if (imageView == null || gifView == null) {
														return;
													}
													imageView
															.setVisibility(View.VISIBLE);
													gifView.setVisibility(View.GONE);

													imageView.setImageBitmap(bmp);

													// For images the view becomes visible here, after
													// the bitmap is set, rather than through the web
													// view's page callbacks.
													setVisibility(View.VISIBLE);
													reportEvent(0);
													if (listener != null) {
														listener.onSuccess();
														listener.onExposure();
													}
												}

												@Override
												public void onLoadFailed(
														String reason) {
													if (listener != null) {
														listener.onFail(1010,
																reason);
													}
													// Image download failures report code 1010 with the
													// loader's reason and keep the view hidden.
													setVisibility(View.GONE);
												}

												@Override
												public void onGifLoaded(
														byte[] array) {
													if (!isGif)
														return;

													if (imageView == null || gifView == null) {
														return;
													}
													gifView.setVisibility(View.VISIBLE);
													imageView.setVisibility(View.GONE);
													gifView.setMovie(array);

													setVisibility(View.VISIBLE);
													reportEvent(0);
													if (listener != null) {
														listener.onSuccess();
														listener.onExposure();
													}
												}
											});
								} else {
									if (listener != null) {
										listener.onFail(-1,
												"the AD imageUrl and content are empty");
									}
									// An ad with neither HTML content nor an image URL fails with
									// code -1.
									setVisibility(View.GONE);
								}
							}
						} else {
							if (listener != null) {
								listener.onFail(-1, "广告位id类型与显示控件类型不一致");
							}
							setVisibility(View.GONE);
						}

					}
				});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		// The height is always derived from the offered width, and the parent's height spec is
		// replaced. For a mode with width 2 and height 1, a 720 px width gives an exact 360 px
		// height.
		int height = widthSize * this.sizeMode.height / this.sizeMode.width;
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
				View.MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setLkListener(LkListener l) {
		// Replaces any earlier listener. Null is accepted, since every use checks for it.
		this.listener = l;
	}
}
