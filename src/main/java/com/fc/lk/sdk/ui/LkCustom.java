/*
 * Fetches an ad whose content is handed to the caller as custom data instead of being shown in a
 * view. setLkListener must run before loadLk, which throws otherwise. A successful request with
 * adType 99 passes adInfo.customData to the listener, and any other type fails with code -1. No
 * image is loaded and no events are reported.
 */
package com.fc.lk.sdk.ui;

import android.content.Context;
import android.text.TextUtils;

import com.fc.lk.sdk.impl.LkCustomListener;
import com.fc.lk.sdk.network.AdData;
import com.fc.lk.sdk.network.AdLoadRequest;
import com.fc.lk.sdk.network.RequestCallback;
import com.fc.lk.sdk.network.RequestManager;

public class LkCustom {
    private Context context;
    private LkCustomListener listener;
    private AdData adInfo;

    public LkCustom(Context context) {
        this.context = context;
    }

    /**
     * Only drops the listener; callbacks still arriving afterwards are then ignored by their null
     * checks.
     */
    public void destory() {
        listener = null;
    }

    public void loadLk(int adid) {
        AdLoadRequest request = new AdLoadRequest.AdRequestBuilder(context).setAdId(adid).build();

        // The request is built first, but a missing listener is treated as a usage error and
        // throws instead of failing silently; a missing appKey fails with code 1000 without a
        // network call.
        if (listener == null) {
            throw new IllegalStateException("LkShListener not set");
        } else if (TextUtils.isEmpty(request.appKey)) {
            listener.onFail(1000, "appKey not set,are you init LkSDK ? ");
        } else {
            RequestManager.getInstance().request(request, new AdData(), new RequestCallback() {
                @Override
                public void onSuccess(Object data) {
                    adInfo = (AdData) data;
                    if (adInfo.adType == 99) {
                        if (listener != null) {
                            listener.onSuccess(adInfo.customData);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFail(-1, "广告位id所属类型不是自定义类型");
                        }
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    if (listener != null) {
                        listener.onFail(code, msg);
                    }
                }
            });
        }
    }

    public void setLkListener(LkCustomListener listener) {
        this.listener = listener;
    }
}
