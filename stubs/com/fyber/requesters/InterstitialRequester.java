// Stand-in for the Fyber SDK, not the SDK: requests an interstitial.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAd;

public class InterstitialRequester extends Requester {
    private final RequestCallback callback;
    private AdRequestCallback adCallback;

    private InterstitialRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    /** The ad is delivered to this callback instead of the one given to create. */
    public InterstitialRequester withCallback(AdRequestCallback adCallback) {
        this.adCallback = adCallback;
        return this;
    }

    public void request(Context context) {
        if (!failed(AdFormat.INTERSTITIAL, adCallback)) {
            adCallback.onAdAvailable(new InterstitialAd());
        }
    }
}
