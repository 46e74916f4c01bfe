// Stand-in for the MoPub SDK's MoPubErrorCode (an outside ad service, not rebuilt): the codes the
// app and its adapters use.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL,
    ADAPTER_CONFIGURATION_ERROR
}
