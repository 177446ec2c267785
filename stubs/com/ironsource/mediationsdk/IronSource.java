// Stand-in for the ironSource SDK (not the SDK): only the members this project calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An interstitial load answers at once on the listener; a rewarded video is loaded on the main
 * looper after init and after each show, then reported as available. A show runs opened, clicked,
 * (rewarded) and closed. What it was asked is kept for tests; {@link #errorCode} is one
 * switch: when not 0, loads and shows fail with that code. While {@link #hold} is set, a show
 * stops after opened.
 */
public final class IronSource {
    public static int errorCode;
    public static boolean hold;

    public static Activity activity;
    public static String mediationType;
    public static String appKey;
    public static final List<AD_UNIT> adUnits = new ArrayList<AD_UNIT>();
    public static Boolean consent;
    public static InterstitialListener interstitialListener;
    public static RewardedVideoListener rewardedVideoListener;
    public static final List<String> shown = new ArrayList<String>();
    private static boolean interstitialReady;
    private static boolean rewardedVideoAvailable;

    private IronSource() {
    }

    public static void onResume(Activity activity) {
        IronSource.activity = activity;
    }

    public static void setMediationType(String mediationType) {
        IronSource.mediationType = mediationType;
    }

    /**
     * Only records the key and units and queues a rewarded-video load; nothing is set up, and a
     * second call appends the units again.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        IronSource.appKey = appKey;
        adUnits.addAll(Arrays.asList(units));
        if (adUnits.contains(AD_UNIT.REWARDED_VIDEO)) {
            loadRewardedVideo();
        }
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    /**
     * Answers at once on the calling thread, before this method returns, unlike the ironSource
     * SDK, which reports load results later through its callbacks.
     */
    public static void loadInterstitial() {
        interstitialReady = errorCode == 0;
        if (interstitialReady) {
            interstitialListener.onInterstitialAdReady();
        } else {
            interstitialListener.onInterstitialAdLoadFailed(error(errorCode));
        }
    }

    /**
     * The whole show runs synchronously here, with no ad activity started, so opened, show
     * succeeded, clicked and closed all fire before this call returns, unless hold stops it after
     * opened.
     */
    public static void showInterstitial(String placementName) {
        shown.add(placementName);
        if (errorCode != 0 || !interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(error(errorCode != 0 ? errorCode : 509));
            return;
        }
        interstitialReady = false;
        interstitialListener.onInterstitialAdOpened();
        if (hold) {
            return;
        }
        interstitialListener.onInterstitialAdShowSucceeded();
        interstitialListener.onInterstitialAdClicked();
        interstitialListener.onInterstitialAdClosed();
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        shown.add(placementName);
        if (errorCode != 0 || !rewardedVideoAvailable) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(error(errorCode != 0 ? errorCode : 509));
            return;
        }
        rewardedVideoAvailable = false;
        Placement placement = new Placement();
        rewardedVideoListener.onRewardedVideoAdOpened();
        if (hold) {
            return;
        }
        rewardedVideoListener.onRewardedVideoAdStarted();
        rewardedVideoListener.onRewardedVideoAdClicked(placement);
        rewardedVideoListener.onRewardedVideoAdEnded();
        rewardedVideoListener.onRewardedVideoAdRewarded(placement);
        rewardedVideoListener.onRewardedVideoAdClosed();
        loadRewardedVideo();
    }

    private static void loadRewardedVideo() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                rewardedVideoAvailable = true;
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
                }
            }
        });
    }

    private static IronSourceError error(int code) {
        return new IronSourceError(code, "ironSource error " + code);
    }

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL
    }
}
