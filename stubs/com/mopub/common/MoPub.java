// Stand-in for the MoPub SDK (not the SDK): only the members this project calls.
package com.mopub.common;

import com.mopub.mobileads.MoPubErrorCode;

/**
 * The SDK's main class; the adapter looks for it on the classpath.
 */
public class MoPub
{
    /** The one switch: when set, every load (interstitial, rewarded, banner) fails with this code. */
    public static MoPubErrorCode loadError;
}
