// Stand-in for the AdMixer SDK's InterstitialAdListener (an outside ad service, not rebuilt).
package com.admixer;

public interface InterstitialAdListener {
    void onInterstitialAdReceived(String slotId, InterstitialAd ad);

    void onInterstitialAdFailedToReceive(int errorCode, String slotId, InterstitialAd ad);

    void onInterstitialAdShown(String slotId, InterstitialAd ad);

    void onInterstitialAdClosed(InterstitialAd ad);

    void onLeftClicked(String slotId, InterstitialAd ad);

    void onRightClicked(String slotId, InterstitialAd ad);
}
