/*
 * Adapts a Torbebex interstitial ad to MoPub's interstitial custom-event contract.
 * loadInterstitial validates the server extras, builds the ad against the calling Activity,
 * registers this object for the load, fail, close and click events, and starts a load. The
 * is_loaded flag is set by the load callback and cleared by the close and fail callbacks, and it
 * gates showInterstitial, so the required order is to load, wait for the loaded callback, then
 * show. Every callback forwards to the MoPub listener stored in loadInterstitial.
 */
package com.pribeza.lightalarm.suezxsma;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.torbebex.ad.TorbebexAdError;
import com.torbebex.ad.TorbebexAdView;
import com.torbebex.ad.TorbebexInterstitialAd;

import java.util.Map;

public class MopubTorbebexInterstitialAdapter extends CustomEventInterstitial implements TorbebexAdView.OnAdLoadedListener,
        TorbebexAdView.OnAdFailedListener, TorbebexAdView.OnAdClosedListener, TorbebexAdView.OnAdClickedListener {
    public static final String TAG = "SUEZ-X";

    private TorbebexInterstitialAd mAdInter = null;
    private CustomEventInterstitialListener mInterstitialListener;
    /**
     * True only between OnAdLoaded and the next OnAdClosed or OnAdFailed.
     */
    private boolean is_loaded;
    private String pubid;
    private String inventoryId;

    public MopubTorbebexInterstitialAdapter() {
        is_loaded = false;
    }

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String,Object> localExtras,
                                    Map<String,String> serverExtras) {
        mInterstitialListener = customEventInterstitialListener;

        if (serverExtrasAreValid(serverExtras)) {
            pubid = serverExtras.get("pi");
            inventoryId = serverExtras.get("ii");

            // The cast requires the context to be an Activity; any other Context throws
            // ClassCastException.
            mAdInter = new TorbebexInterstitialAd((Activity) context);
            mAdInter.setOnAdLoadedListener(this);
            mAdInter.setOnAdFailedListener(this);
            mAdInter.setOnAdClosedListener(this);
            mAdInter.setOnAdClickedListener(this);
            mAdInter.setPublisherId(pubid);
            mAdInter.setInventoryId(inventoryId);

            // Show the ad in full screen.
            TorbebexInterstitialAd.setFullSize(true);
            // The result arrives later through OnAdLoaded or OnAdFailed.
            mAdInter.loadAd();
        } else {
            // Fail to load if the server extras are invalid.
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        // Both are needed: an ad object exists only after valid extras, and is_loaded confirms
        // that its load finished.
        if (mAdInter != null && is_loaded) {
            mAdInter.showAd();
            // Shown is reported right after showAd returns, not from a Torbebex callback.
            mInterstitialListener.onInterstitialShown();
        } else {
            Log.d(TAG, "Tried to show a SUEZ-X interstitial ad before it finished loading. Please try again.");
            if(mAdInter != null) {
                Log.d(TAG, "SUEZ-X interstitial ad failed to load.");
                // An ad that exists but has not loaded is reported to MoPub as a no-fill failure.
                mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            } else {
                // With no ad object, from invalid extras or after onInvalidate, nothing is
                // reported to the listener.
                Log.d(TAG, "Interstitial listener not instantiated. Please load interstitial again.");
            }
        }
    }

    @Override
    protected void onInvalidate() {
        if (mAdInter != null) {
            // Only the reference is dropped; afterwards showInterstitial takes the branch that
            // only logs.
            mAdInter = null;
        }
    }

    /*
     * TorbebexAdView.OnAdLoadedListener implementation
     */
    @Override
    public void OnAdLoaded() {
        // The flag is set before notifying, so a showInterstitial call made from inside
        // onInterstitialLoaded finds the ad ready.
        is_loaded = true;
        Log.d(TAG, "SUEZ-X interstitial ad loaded successfully.");
        mInterstitialListener.onInterstitialLoaded();
    }

    /*
     * TorbebexAdView.OnAdClickedListener implementation
     */
    @Override
    public void OnAdClicked() {
        Log.d(TAG, "SUEZ-X interstitial ad clicked.");
        mInterstitialListener.onInterstitialClicked();
    }

    /*
     * TorbebexAdView.OnAdClosedListener implementation
     */
    @Override
    public void OnAdClosed() {
        // Clearing the flag means a second show after dismissal is reported as a failure until the
        // ad is loaded again.
        is_loaded = false;
        Log.d(TAG, "SUEZ-X interstitial ad dismissed.");
        mInterstitialListener.onInterstitialDismissed();
    }

    /*
     *  TorbebexAdView.OnAdFailedListener implementation
     */
    @Override
    public void OnAdFailed(TorbebexAdError error, String statusMessage) {
        is_loaded = false;
        Log.d(TAG, "SUEZ-X interstitial ad failed to load.");
        // Every Torbebex error maps to NETWORK_NO_FILL; the error and the status message are not
        // passed on.
        mInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    /**
     * Checks that the server extras are valid (inventory and PID present as strings).
     * @param serverExtras the server extras of the ad request
     * @return true if the server extras are valid, false otherwise.
     */
    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        // instanceof is false for null, so this checks that both "pi" and "ii" are present.
        if (!(serverExtras.get("pi") instanceof String) || !(serverExtras.get("ii") instanceof String)) {
            return false;
        } else {
            return true;
        }
    }
}
