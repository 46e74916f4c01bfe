/*
 * Adapts a Torbebex banner view to MoPub's banner custom-event contract. loadBanner reads a
 * publisher id, an inventory id and an optional height from the server extras, builds and
 * configures the view with this object as its load, fail and click listener, and starts one load.
 * The view's callbacks then forward each outcome to the MoPub listener stored in loadBanner, so
 * that method must run before any callback. onInvalidate detaches and destroys the view.
 */
package com.pribeza.lightalarm.suezxsma;

import android.content.Context;
import android.util.Log;

import com.mopub.common.util.Views;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.torbebex.ad.TorbebexAdError;
import com.torbebex.ad.TorbebexAdView;
import com.torbebex.ad.TorbebexBannerAdView;

import java.util.Map;

/**
 * This class implements the Mopub custom event banner interface.
 */
public class MopubTorbebexBannerAdapter extends CustomEventBanner implements TorbebexAdView.OnAdLoadedListener,
        TorbebexAdView.OnAdFailedListener, TorbebexAdView.OnAdClickedListener {
    private static final String TAG = "SUEZ-X";

    /**
     * Set at the start of loadBanner; every callback and the failure branch report through it.
     */
    private CustomEventBannerListener mBannerListener;
    private TorbebexBannerAdView bannerAdView;
    private String pubid;
    private String inventoryId;
    private int height;

    @Override
    protected void loadBanner(Context context,
                              CustomEventBannerListener customEventBannerListener,
                              Map<String,Object> localExtras,
                              Map<String,String>serverExtras) {
        mBannerListener = customEventBannerListener;

        if (serverExtrasAreValid(serverExtras)) {
            pubid = serverExtras.get("pi");
            inventoryId = serverExtras.get("ii");
            if (serverExtras.get("h") == null) {
                // A missing "h" key defaults the banner height to 50.
                height = 50;
            } else {
                // For example, "90" gives a height of 90; a non-numeric value throws
                // NumberFormatException out of loadBanner before any view is built or any failure
                // is reported.
                height = Integer.valueOf(serverExtras.get("h"));
            }

            bannerAdView = new TorbebexBannerAdView(context);
            bannerAdView.setOnAdLoadedListener(this);
            bannerAdView.setOnAdFailedListener(this);
            bannerAdView.setOnAdClickedListener(this);
            bannerAdView.setPublisherId(pubid);
            bannerAdView.setInventoryId(inventoryId);
            bannerAdView.setAdHeight(height);

            // Turn off SUEZ-X auto refresh.
            bannerAdView.setAutoRefresh(false);

            // The outcome arrives later through OnAdLoaded or OnAdFailed.
            bannerAdView.loadAd();
        } else {
            // Reached when "pi" or "ii" is absent; no view is created, so onInvalidate has nothing
            // to release.
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        if (bannerAdView != null) {
            Views.removeFromParent(bannerAdView);
            bannerAdView.destroy();
            // Clearing the field makes a repeated onInvalidate a no-op.
            bannerAdView = null;
        }
    }

    /*
     * TorbebexAdView.OnAdClickedListener implementation
     */
    @Override
    public void OnAdClicked() {
        Log.d(TAG, "SUEZ-X banner ad clicked.");
        mBannerListener.onBannerClicked();
    }

    /*
     *  TorbebexAdView.OnAdFailedListener implementation
     */
    @Override
    public void OnAdFailed(TorbebexAdError error, String message) {
        Log.d(TAG, "SUEZ-X banner ad failed to load. : "+message);
        // Every Torbebex error is reported to MoPub as no fill; the error object is not used.
        mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    /*
     * TorbebexAdView.OnAdLoadedListener implementation
     */
    @Override
    public void OnAdLoaded() {
        Log.d(TAG, "SUEZ-X banner ad loaded successfully. Showing ad...");
        // Hands the configured view itself to MoPub.
        mBannerListener.onBannerLoaded(bannerAdView);
    }

    /**
     * Checks that the server extras are valid (inventory and PID present as strings).
     * @param serverExtras the server extras of the ad request
     * @return true if the server extras are valid, false otherwise.
     */
    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        // instanceof is false for null, so this amounts to checking that both keys are present.
        if (!(serverExtras.get("pi") instanceof String) || !(serverExtras.get("ii") instanceof String)) {
            return false;
        } else {
            return true;
        }
    }
}
