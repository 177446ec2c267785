// Stand-in for the Fyber SDK, not the SDK: why an interstitial was closed.
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
    CLOSED_BY_USER
}
