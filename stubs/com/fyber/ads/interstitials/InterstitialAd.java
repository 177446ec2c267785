// Stand-in for the Fyber SDK, not the SDK: an interstitial delivered by InterstitialRequester.
package com.fyber.ads.interstitials;

import android.app.Activity;

import com.fyber.ads.Ad;

public class InterstitialAd extends Ad {

    /** When set, the next starts fail with this message instead of showing (the one switch). */
    public static String showError;

    /** The listener set by withListener; the user's click and close reach it. */
    public InterstitialAdListener listener;

    public InterstitialAd withListener(InterstitialAdListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the ad; it stays up until the user clicks or closes it. */
    public void start(Activity activity) {
        if (showError != null) {
            listener.onAdError(this, showError);
        } else {
            listener.onAdShown(this);
        }
    }
}
