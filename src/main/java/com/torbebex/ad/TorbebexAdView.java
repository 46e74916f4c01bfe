package com.torbebex.ad;

/**
 * An ad view that TorbebexAdController reloads, and the listeners of the SDK's ads.
 */
public interface TorbebexAdView {

	boolean isInForeground();

	boolean isShown();

	void loadAd();

	int getRefreshInterval();

	interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	interface OnAdFailedListener {
		void OnAdFailed(TorbebexAdError error, String message);
	}

	interface OnAdClickedListener {
		void OnAdClicked();
	}

	interface OnAdClosedListener {
		void OnAdClosed();
	}
}
