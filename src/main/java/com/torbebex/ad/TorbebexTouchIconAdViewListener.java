/*
 * Callbacks for a touch-icon ad's load, failure with code and message, click and close.
 */
package com.torbebex.ad;

public interface TorbebexTouchIconAdViewListener {
	void onTouchIconAdLoaded();

	void onTouchIconAdFailed(int errCode, String errMsg);

	void onTouchIconAdClicked();

	void onTouchIconAdClosed();
}
