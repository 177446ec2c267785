// Stand-in for the Fyber SDK, not the SDK: the ad formats a request asks for.
package com.fyber.ads;

public enum AdFormat {
    INTERSTITIAL,
    REWARDED_VIDEO,
    OFFER_WALL
}
