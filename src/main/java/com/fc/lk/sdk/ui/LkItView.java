/*
 * Shows a single image or animated-GIF ad in a square dialog over the given activity. The
 * constructor builds the dialog content once. loadLk requests ad data and, for ad type 3 with an
 * image URL, loads the picture into the image or GIF layer, then shows the dialog only after the
 * picture arrives. A display event is reported next, and the listener gets onSuccess and
 * onExposure. Tapping the picture while the dialog is showing reports a click, dismisses the
 * dialog and opens LkWebActivity, while the close button only dismisses it.
 */
package com.fc.lk.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

/**
 * Unlike LkFwView this is not a view itself. It owns a Dialog and offers the same BaseListener
 * calls.
 */
public class LkItView implements BaseListener {

	private AdData adInfo;
	/**
	 * Set to null by destory. The image callbacks and taps check it, so a load finishing
	 * afterwards does not show a dialog.
	 */
	private Dialog dialog;
	private ImageView imageView;
	private GifView gifView;
	private ImageView closeButton;
	private ImageView adBadge;
	private Context context;
	private LkListener listener;

	public LkItView(Activity activity) {
		context = activity;
		// The dialog theme is looked up by name at run time through ResourceUtils.
		int style = ResourceUtils.getResourceId(activity, "style", "LkItDialog");
		dialog = new Dialog(activity, style);
		LkUtils.init(this.context);
		ImageLoader.getInstance().init(this.context.getApplicationContext());
		this.imageView = new ImageView(this.context);
		this.adBadge = new ImageView(this.context);
		this.closeButton = new ImageView(this.context);
		this.gifView = new GifView(this.context);
		this.gifView.setVisibility(View.GONE);
		int padding = LkUtils.dp2px(this.context, 2.0F);
		RelativeLayout dialogContent = new RelativeLayout(this.context);
		dialogContent.addView(this.imageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The GIF layer is added after the image layer, so it is drawn over it. After a load only
		// one of the two is visible.
		dialogContent.addView(this.gifView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The button is pinned to the top-right; the badge below to the bottom-left.
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		dialogContent.addView(this.closeButton, closeParams);
		this.closeButton.setPadding(0, padding, padding, 0);
		this.closeButton.setImageResource(ResourceUtils.getResourceId(this.context, "drawable", "lk_icon_close"));
		
	    RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        badgeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        badgeParams.setMargins(padding, 0, 0, padding);
        dialogContent.addView(this.adBadge, badgeParams);
        this.adBadge.setImageResource(ResourceUtils.getResourceId(this.context, "drawable", "lk_icon_ad"));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
        	  if(LkItView.this.listener != null){
        		  LkItView.this.listener.onClose();
        	  }
            // Close notifies the listener first and then dismisses. The ad data stays in adInfo.
            dialog.dismiss();
          }
        });
        this.imageView.setOnClickListener(new View.OnClickListener() {
      		
      		@Override
      		public void onClick(View v) {
      			// Taps are ignored unless the dialog exists and is showing, for example after
      			// destory has set it to null.
      			if((LkItView.this.dialog == null) || (!dialog.isShowing())) {
      				return;
      			}
      			if (!LkUtils.isFastClick()) {
      				reportEvent(1);
      				if(LkItView.this.listener != null){
      					LkItView.this.listener.onClick();
      				}
      				// The dialog is dismissed before LkWebActivity starts, so the ad is gone when
      				// the user returns.
      				dialog.dismiss();
      				
      				LkWebActivity.start(LkItView.this.context, LkItView.this.adInfo.host, LkItView.this.adInfo.key, LkItView.this.adInfo.url, null,
      						LkItView.this.adInfo.wifiCancel,LkItView.this.adInfo.nonWifiCancel,LkItView.this.adInfo.autoOpen);
      			}
      		}
      	});
        this.gifView.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			if((LkItView.this.dialog == null) || (!dialog.isShowing())) {
    				return;
    			}
    			if (!LkUtils.isFastClick()) {
    				reportEvent(1);
    				if(LkItView.this.listener != null){
      					LkItView.this.listener.onClick();
      				}
    				dialog.dismiss();
    				
    				LkWebActivity.start(LkItView.this.context, LkItView.this.adInfo.host, LkItView.this.adInfo.key, LkItView.this.adInfo.url, null,
    						LkItView.this.adInfo.wifiCancel,LkItView.this.adInfo.nonWifiCancel,LkItView.this.adInfo.autoOpen);
    			}
    		}
    	});
        this.dialog.setContentView(dialogContent);
        // With cancel disabled, neither the back key nor an outside touch closes the dialog. Only
        // the close button, a picture tap or destory dismisses it.
        this.dialog.setCancelable(false);
        // Square dialog, 80% of the screen width on each side
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		// Example: on a 1080 px wide screen both sides become (int)(1080 * 0.8) = 864 px. The
		// height also uses the width, so the dialog stays square.
		lp.width = (int)(metric.widthPixels * 0.8);
		lp.height = (int)(metric.widthPixels * 0.8);
		dialog.getWindow().setAttributes(lp);
	}

	
	/**
	 * Same fire-and-forget event report as in LkFwView: 0 when the dialog is shown, 1 on click,
	 * and nothing is sent while adInfo is null.
	 */
	private void reportEvent(int eventType) {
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
		// Afterwards the dialog field is null, so pending image callbacks and taps return early.
		adInfo = null;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}


	@Override
	public void loadLk(int adPosition) {
		AdLoadRequest request = new AdLoadRequest.AdRequestBuilder(context)
				.setAdId(adPosition).build();

		// As in LkFwView, an empty appKey ends the call with code 1000 only when a listener is
		// set.
		if (!(listener == null || !TextUtils.isEmpty(request.appKey))) {
			listener.onFail(1000, "appKey not set,are you init LkSDK ? ");
			return;
		}

		RequestManager.getInstance().request(request, new AdData(),
				new RequestCallback() {
					
					@Override
					public void onFail(int code, String message) {
						// Failures here only notify the listener. No dialog has been shown yet, so
						// nothing needs hiding.
						if (listener != null) {
							listener.onFail(code, message);
						}
					}

					@Override
					public void onSuccess(Object data) {
						adInfo = (AdData) data;
						// Only ad type 3 is accepted. Other types fail with code -1, and the
						// dialog is never shown.
						if (adInfo.adType == 3) {
							
							String imageUrls = adInfo.imageUrl;
							if (!TextUtils.isEmpty(imageUrls)) {
								// A URL whose lower-cased form ends in .gif goes to gifView, and
								// any other goes to imageView.
								final boolean isGif = imageUrls
										.toLowerCase(Locale.getDefault())
										.endsWith(".gif");
								View imgView = isGif ? gifView : imageView;
								if(adInfo.showClose){
									closeButton.setVisibility(View.VISIBLE);
								}
								else{
									closeButton.setVisibility(View.GONE);
								}
								if(adInfo.showAdIcon){
									adBadge.setVisibility(View.VISIBLE);
								}
								else{
									adBadge.setVisibility(View.GONE);
								}
								ImageLoader.getInstance().load(imageUrls,
										imgView, new ImageCallback() {
											@Override
											public void onBitmapLoaded(Bitmap bmp) {
												// Only the callback matching the chosen layer acts.
												// The dialog is shown after the content is set, so
												// it never opens empty.
												if(isGif) return;
												if(LkItView.this.dialog == null){
												     return;
												   }
												     LkItView.this.imageView.setVisibility(View.VISIBLE);
												     LkItView.this.gifView.setVisibility(View.GONE);
												     LkItView.this.imageView.setImageBitmap(bmp);
												     dialog.show();
												     reportEvent(0);
												     if(LkItView.this.listener != null){
												    	 LkItView.this.listener.onSuccess();
												    	 LkItView.this.listener.onExposure();
												     }
											}

											@Override
											public void onLoadFailed(String reason) {
												// Load failures report code 1010 and leave the
												// dialog unshown.
												if (listener != null) {
													listener.onFail(1010,
															reason);
												}
											}

											@Override
											public void onGifLoaded(byte[] array) {
												if(!isGif) return;
												if(LkItView.this.dialog == null){
												     return;
												   }
												     LkItView.this.gifView.setVisibility(View.VISIBLE);
												     LkItView.this.imageView.setVisibility(View.GONE);
												     gifView.setMovie(array);
												     dialog.show();
												     reportEvent(0);
												     if(LkItView.this.listener != null){
												    	 LkItView.this.listener.onSuccess();
												    	 LkItView.this.listener.onExposure();
												     }
											}
										});
							} else {
								if (listener != null) {
									// An empty image URL fails with code -1.
									listener.onFail(-1,
											"the AD imageUrl is empty");
								}
							}
						} else {
							if (listener != null) {
								listener.onFail(-1, "广告位id类型与显示控件类型不一致");
							}
						}

					}
		});

	}


	@Override
	public void setLkListener(LkListener listener) {
		this.listener = listener;
	}

}
