/*
 * Wraps a banner ad view as an interstitial. The constructor turns off auto-refresh and turns on
 * the close call, and the listener and id setters pass straight through to the banner. loadAd
 * loads the creative, and showAd adds the banner on top of the activity's content. The static
 * full-size flag sets both the load height and the layout used at show time.
 */
package com.torbebex.ad;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

/**
 * An interstitial ad: a banner creative shown over the activity, full screen after
 * setFullSize(true). Its creative's close call closes it.
 */
public class TorbebexInterstitialAd {
	/**
	 * Static, so one value applies to every instance whenever loadAd or showAd reads it.
	 */
	private static boolean fullSize = false;

	private final Activity activity;
	private final TorbebexBannerAdView bannerAdView;

	public TorbebexInterstitialAd(Activity activity) {
		this.activity = activity;
		bannerAdView = new TorbebexBannerAdView(activity);
		bannerAdView.setAutoRefresh(false);
		bannerAdView.setUseClose(true);
	}

	public static void setFullSize(boolean isFullSize) {
		fullSize = isFullSize;
	}

	public void setOnAdLoadedListener(TorbebexAdView.OnAdLoadedListener listener) {
		bannerAdView.setOnAdLoadedListener(listener);
	}

	public void setOnAdFailedListener(TorbebexAdView.OnAdFailedListener listener) {
		bannerAdView.setOnAdFailedListener(listener);
	}

	public void setOnAdClosedListener(TorbebexAdView.OnAdClosedListener listener) {
		bannerAdView.setOnAdClosedListener(listener);
	}

	public void setOnAdClickedListener(TorbebexAdView.OnAdClickedListener listener) {
		bannerAdView.setOnAdClickedListener(listener);
	}

	public void setPublisherId(String publisherId) {
		bannerAdView.setPublisherId(publisherId);
	}

	public void setInventoryId(String inventoryId) {
		bannerAdView.setInventoryId(inventoryId);
	}

	public void loadAd() {
		// The height is set before the banner makes its web view, which takes it from there.
		if (fullSize) {
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
			// This is the screen height in dp; for example, 1920 px at density 3.0 gives 640.
			bannerAdView.setAdHeight((int) (metrics.heightPixels / metrics.density));
		}
		bannerAdView.loadAd();
	}

	public void showAd() {
		// At full size the banner fills the parent; otherwise its height wraps the banner.
		activity.addContentView(bannerAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				fullSize ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
