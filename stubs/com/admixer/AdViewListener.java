// Stand-in for the AdMixer SDK's AdViewListener (an outside ad service, not rebuilt).
package com.admixer;

public interface AdViewListener {
    void onReceivedAd(String slotId, AdView adView);

    void onFailedToReceiveAd(int errorCode, String slotId, AdView adView);

    void onClickedAd(String slotId, AdView adView);
}
