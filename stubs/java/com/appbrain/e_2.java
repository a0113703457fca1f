// Stand-in for AppBrain's banner view (obfuscated name e_2): a plain FrameLayout that asks no
// server. a() loads and answers the listener on the main looper: a(false) when its ad id is
// empty, else a(true); with no ad id set the default banner loads. setListener and
// setBannerListener set the same listener.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class e_2 extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private a_2 adId;
    private String mediator;
    private g_2 listener;

    public e_2(Context context) {
        super(context);
    }

    public void setIsMediatedBanner$2598ce09(String mediator) {
        this.mediator = mediator;
    }

    public void setAdId(a_2 adId) {
        this.adId = adId;
    }

    public void setBannerListener(g_2 listener) {
        this.listener = listener;
    }

    public void setListener(g_2 listener) {
        this.listener = listener;
    }

    public void a() {
        final boolean valid = adId == null || !TextUtils.isEmpty(adId.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final g_2 bannerListener = listener;
                if (bannerListener != null) {
                    bannerListener.a(valid);
                }
            }
        });
    }
}
