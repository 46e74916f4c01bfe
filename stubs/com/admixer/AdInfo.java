// Stand-in for the AdMixer SDK's AdInfo (an outside ad service, not rebuilt): the ad settings the
// app passes to AdView and InterstitialAd.
package com.admixer;

public class AdInfo {
    public AdInfo(String appCode) {
    }

    public void setDefaultAdTime(int seconds) {
    }

    public void setMaxRetryCountInSlot(int count) {
    }

    public void setInterstitialTimeout(int seconds) {
    }
}
