// Stand-in for the InMobi SDK's interstitial, not the SDK. requestAd answers on its listener with
// an interstitial, load() answers load success, show() runs displayed, clicked and dismissed;
// all on the calling thread. The static switch picks another outcome; the list keeps what was asked.
package com.inmobi.ads;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InMobiInterstitial {

    public interface InterstitialAdRequestListener {
        void onAdRequestSucceeded(InMobiInterstitial interstitial);

        void onAdRequestFailed(String error);
    }

    public interface InterstitialAdListener {
        void onAdLoadSucceeded(InMobiInterstitial interstitial);

        void onAdLoadFailed(InMobiInterstitial interstitial, String error);

        void onAdDisplayed(InMobiInterstitial interstitial);

        void onAdClicked(InMobiInterstitial interstitial);

        void onAdDismissed(InMobiInterstitial interstitial);
    }

    /** The outcome other than the plain one: a request error, no interstitial, no answer, a load error. */
    public enum Outcome { FILL, REQUEST_ERROR, NO_INTERSTITIAL, NO_ANSWER, LOAD_ERROR }

    public static volatile Outcome outcome = Outcome.FILL;
    /** Every interstitial requested, with the request and context it was asked with. */
    public static final List<InMobiInterstitial> requested = new CopyOnWriteArrayList<InMobiInterstitial>();

    public final Context context;
    public final InMobiAdRequest request;
    public volatile Map<String, String> extras;
    public volatile InterstitialAdListener listener;
    public volatile int loads;
    public volatile int shows;

    private InMobiInterstitial(Context context, InMobiAdRequest request) {
        this.context = context;
        this.request = request;
    }

    public static void requestAd(Context context, InMobiAdRequest request, InterstitialAdRequestListener listener) {
        InMobiInterstitial interstitial = new InMobiInterstitial(context, request);
        requested.add(interstitial);
        switch (outcome) {
            case REQUEST_ERROR:
                listener.onAdRequestFailed("Ad request failed for placement " + request.placementId);
                break;
            case NO_INTERSTITIAL:
                listener.onAdRequestSucceeded(null);
                break;
            case NO_ANSWER:
                break;
            default:
                listener.onAdRequestSucceeded(interstitial);
        }
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        loads++;
        if (outcome == Outcome.LOAD_ERROR) {
            listener.onAdLoadFailed(this, "No ad to load");
        } else {
            listener.onAdLoadSucceeded(this);
        }
    }

    public void show() {
        shows++;
        listener.onAdDisplayed(this);
        // Every show clicks here, while the SDK reports a click only when the user taps.
        listener.onAdClicked(this);
        listener.onAdDismissed(this);
    }
}
