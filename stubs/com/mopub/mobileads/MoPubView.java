// Stand-in for the MoPub SDK's MoPubView (an outside ad service, not rebuilt): a banner slot with
// no ad to give. loadAd() reports NETWORK_NO_FILL on the main thread to the listener set by then.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);

        void onBannerClicked(MoPubView banner);
    }

    private BannerAdListener mListener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NETWORK_NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
