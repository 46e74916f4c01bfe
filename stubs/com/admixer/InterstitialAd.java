// Stand-in for the AdMixer SDK's InterstitialAd (an outside ad service, not rebuilt): no ad to
// give. startInterstitial() reports, on the main thread, that it received no ad.
package com.admixer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private InterstitialAdListener mListener;

    public InterstitialAd(Activity activity) {
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void startInterstitial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialAdFailedToReceive(AdView.NO_AD, "interstitial", InterstitialAd.this);
                }
            }
        });
    }
}
