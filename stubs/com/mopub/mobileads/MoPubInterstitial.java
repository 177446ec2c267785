// Stand-in for the MoPub SDK (not the SDK): only the members this project calls.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.MoPub;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads at once (answering on its listener), shows by running shown then dismissed, and keeps
 * every interstitial made so a test can read what it was asked.
 */
public class MoPubInterstitial
{
    public static final List<MoPubInterstitial> created = new ArrayList<>();

    public final Activity activity;
    public final String adUnitId;
    public boolean testing;
    public boolean destroyed;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId)
    {
        this.activity = activity;
        this.adUnitId = adUnitId;
        created.add(this);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public void setTesting(boolean testing)
    {
        this.testing = testing;
    }

    /**
     * Answers before returning; the SDK loads over the network and answers later.
     */
    public void load()
    {
        if (MoPub.loadError != null) {
            listener.onInterstitialFailed(this, MoPub.loadError);
            return;
        }
        ready = true;
        listener.onInterstitialLoaded(this);
    }

    public boolean isReady()
    {
        return ready && !destroyed;
    }

    public void show()
    {
        if (!isReady()) {
            return;
        }
        ready = false;
        listener.onInterstitialShown(this);
        listener.onInterstitialDismissed(this);
    }

    public void destroy()
    {
        destroyed = true;
    }

    public interface InterstitialAdListener
    {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
