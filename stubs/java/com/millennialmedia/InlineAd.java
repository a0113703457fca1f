// Stand-in for Millennial Media's inline (banner) ad: asks no server. request answers the
// listener on the main looper: an InlineErrorStatus (INVALID_REQUEST) when the ad unit id is
// empty, else succeeded, after putting its own layout (a plain RelativeLayout) into the container
// it was created with, as the container's first child.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class InlineAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final ViewGroup container;
    private InlineListener listener;

    public static final class AdSize {
        public static final AdSize BANNER = new AdSize(320, 50);
        public static final AdSize LEADERBOARD = new AdSize(728, 90);

        public final int width;
        public final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final class InlineAdMetadata {
        private AdSize adSize;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    public static final class InlineErrorStatus {
        public static final int INVALID_REQUEST = 1;

        private final int errorCode;
        private final String description;

        public InlineErrorStatus(int errorCode, String description) {
            this.errorCode = errorCode;
            this.description = description;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String toString() {
            return "InlineErrorStatus[" + errorCode + "]: " + description;
        }
    }

    public interface InlineListener {

        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean isClosed);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }

    private InlineAd(String adUnitId, ViewGroup container) {
        this.adUnitId = adUnitId;
        this.container = container;
    }

    public static InlineAd createInstance(String adUnitId, ViewGroup container) {
        return new InlineAd(adUnitId, container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    /**
     * The metadata, and the ad size set in it, is ignored here, whereas Millennial Media sizes the
     * requested ad from it; the layout added below is empty and has no set size.
     */
    public void request(InlineAdMetadata metadata) {
        final boolean valid = !TextUtils.isEmpty(adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final InlineListener inlineListener = listener;
                if (valid) {
                    if (container.getChildCount() == 0) {
                        container.addView(new RelativeLayout(container.getContext()));
                    }
                    if (inlineListener != null) {
                        inlineListener.onRequestSucceeded(InlineAd.this);
                    }
                } else if (inlineListener != null) {
                    inlineListener.onRequestFailed(InlineAd.this,
                            new InlineErrorStatus(InlineErrorStatus.INVALID_REQUEST, "No ad unit id"));
                }
            }
        });
    }
}
