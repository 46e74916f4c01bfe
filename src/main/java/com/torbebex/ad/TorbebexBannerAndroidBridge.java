package com.torbebex.ad;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The banner's "tpmn_android" script interface: the creative's close call closes the banner.
 */
public class TorbebexBannerAndroidBridge {

	private final TorbebexBannerAdView adView;
	private final Handler handler = new Handler();

	public TorbebexBannerAndroidBridge(TorbebexBannerAdView adView) {
		this.adView = adView;
	}

	@JavascriptInterface
	public void setClose(final String arg) {
		handler.post(new Runnable() {
			public void run() {
				adView.close();
			}
		});
	}
}
