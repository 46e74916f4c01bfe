// Stand-in for the AdMixer SDK's AdView (an outside ad service, not rebuilt): an empty banner view
// with no ad to give. After setAdInfo it reports, on the main thread, that it received no ad.
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public static final int NO_AD = 1;

    private AdViewListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onFailedToReceiveAd(NO_AD, "banner", AdView.this);
                }
            }
        });
    }

    public void setAlwaysShowAdView(boolean alwaysShow) {
    }

    public void setAdViewListener(AdViewListener listener) {
        mListener = listener;
    }
}
