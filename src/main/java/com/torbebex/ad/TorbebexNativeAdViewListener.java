/*
 * Callbacks for a native ad being loaded, failing with an error code and message, and being
 * clicked.
 */
package com.torbebex.ad;

public interface TorbebexNativeAdViewListener {
	void onNativeAdLoaded();

	void onNativeAdError(int errCode, String errMsg);

	void onNativeAdClicked();
}
