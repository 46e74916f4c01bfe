package com.torbebex.ad;

/**
 * Why an ad failed to load.
 */
public enum TorbebexAdError {
	AD_DOWNLOAD_ERROR_PERMISSION_DENIED,
	AD_DOWNLOAD_ERROR_INVALIDAD,
	AD_DOWNLOAD_ERROR_HTTPFAILED
}
