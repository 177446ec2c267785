/*
 * Connects the ironSource SDK to the mediation NetworkAdapter contract for rewarded video and
 * static interstitials. readConfig() checks for an activity and an app key and drops any unit
 * without an ad unit id. onStart() initializes the SDK on the main executor and then completes
 * startFuture. fetchAd() creates an AdBase subclass whose fetchFuture is completed by a listener
 * made for that fetch. show() stores the ad in an on-screen field so listener callbacks reach its
 * AdDisplay. GDPR consent is forwarded only when the SDK exposes setConsent, which is checked once
 * by reflection.
 */
package com.heyzap.sdk.vungle;

import android.app.Activity;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.sdk.utils.SDKUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ironSource mediation adapter for rewarded (INCENTIVIZED) and interstitial units. ironSource
 * takes one listener per ad type: a fetch replaces it unless the last one is still pending, and
 * show callbacks go to the ad on screen.
 */
public class IronSourceAdapter extends NetworkAdapter {

    /**
     * Per-instance and mutable: readConfig() removes units whose ad unit id is missing.
     * getSupportedAdUnits() builds a fresh set instead.
     */
    private final EnumSet<Constants.AdUnit> adUnits = EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);

    /**
     * Set by readConfig() from "app_id", which must be non-empty, and passed to IronSource.init in
     * onStart().
     */
    private String appKey;
    /**
     * When either ad unit id is null or empty, readConfig() removes the matching unit from
     * adUnits.
     */
    private String incentivizedAdUnitId;
    private String interstitialAdUnitId;
    /**
     * Created lazily by isConsentApiAvailable(). Null means the reflection check has not run yet.
     */
    private AtomicBoolean gdprSupported;
    /**
     * Holds the most recent ad of each type. fetchAd() returns this ad's future, instead of
     * loading again, while that future is not done.
     */
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    /** The ads on screen, which IronSource's listeners report their show callbacks to. */
    private AdBase interstitialOnScreen;
    /**
     * Null until the first rewarded show(). The rewarded display callbacks dereference it
     * directly.
     */
    private AdBase rewardedOnScreen;

    @Override
    public Boolean isOnClasspath() {
        return Utils.classExists("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    public String getName() {
        return "Iron Source";
    }

    @Override
    public String getVersion() {
        return SDKUtils.getSDKVersion();
    }

    @Override
    public String getNetworkName() {
        return "iron_source";
    }

    @Override
    public EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdUnit> getEnabledAdUnits() {
        return adUnits;
    }

    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType type) {
        // This local shadows the adUnits field, which stays untouched. Creative types other than
        // STATIC and INCENTIVIZED fall through the switch and get the empty set.
        EnumSet<Constants.AdUnit> adUnits = EnumSet.noneOf(Constants.AdUnit.class);

        switch (type) {
            case STATIC:
                adUnits = EnumSet.of(Constants.AdUnit.INTERSTITIAL);
                break;
            case INCENTIVIZED:
                adUnits = EnumSet.of(Constants.AdUnit.INCENTIVIZED);
                break;
        }

        return adUnits;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    protected boolean requiresActivity() {
        return true;
    }

    @Override
    protected Future<NetworkAdapter.FetchResult> fetchAd(FetchOptions props) {

        switch (props.creativeType) {
            case STATIC:
                // IronSource keeps one listener of each kind, so a fetch made while the last one is
                // pending shares its ad. Show callbacks go to the ad on screen.
                if (interstitialAd != null && !interstitialAd.fetchFuture.isDone()) {
                    return interstitialAd.fetchFuture;
                }
                // The new ad and listener replace the previous ones. A replaced ad keeps its
                // already completed future.
                interstitialAd = new InterstitialAd(
                        interstitialAdUnitId,
                        new AdDisplay(false, new MediationAdImpressionData(Constants.AdUnit.INTERSTITIAL))
                );
                // The listener is bound to this ad, so load results complete only this ad's
                // fetchFuture.
                IronSource.setInterstitialListener(new IronSourceInterstitialListener(interstitialAd));
                IronSource.loadInterstitial();
                return interstitialAd.fetchFuture;
            case INCENTIVIZED:
                if (rewardedAd != null && !rewardedAd.fetchFuture.isDone()) {
                    return rewardedAd.fetchFuture;
                }
                rewardedAd = new RewardedVideoAd(
                        incentivizedAdUnitId,
                        new AdDisplay(false, new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED))
                );
                IronSource.setRewardedVideoListener(new IronSourceRewardedListener(rewardedAd));
                // If a video is already available, the future completes at once. Otherwise it
                // waits for onRewardedVideoAvailabilityChanged(true); no load call is made here.
                if (IronSource.isRewardedVideoAvailable()) {
                    rewardedAd.fetchFuture.set(new NetworkAdapter.FetchResult(rewardedAd));
                }
                return rewardedAd.fetchFuture;
            default:
                // Any other creative type gets an already completed future holding an INTERNAL
                // failure.
                Future<NetworkAdapter.FetchResult> toReturn = Future.create();
                toReturn.set(new NetworkAdapter.FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, "Unsupported Creative Type")));
                return toReturn;
        }
    }

    @Override
    protected void onStart() {
        // All SDK setup calls run on the main executor. startFuture becomes STARTED only after
        // init has returned.
        mainExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Activity activity = contextRef.activity;

                IronSource.onResume(activity);
                IronSource.setMediationType("heyzap");
                IronSource.init(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL);

                traceCallback();

                startFuture.set(AdapterState.STARTED);
            }
        });
    }

    @Override
    public void readConfig() throws ConfigurationException {
        // Checked first, because onStart() and the required activities depend on
        // contextRef.activity.
        if (contextRef.activity == null) {
            throw new ConfigurationException("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Iron Source.");
        }

        this.appKey = configuration.getValue("app_id");
        // A missing or empty app key fails configuration before the ad unit ids are read.
        if (appKey == null || appKey.equals("")) {
            throw new ConfigurationException("No App Key for Iron Source");
        }

        this.incentivizedAdUnitId = configuration.getValue("incentivized_ad_unit_id");
        this.interstitialAdUnitId = configuration.getValue("interstitial_ad_unit_id");

        // A missing ad unit id only drops that unit. readConfig() fails only when both are missing.
        // Removed units are never added back.
        if (incentivizedAdUnitId == null || incentivizedAdUnitId.equals("")) {
            adUnits.remove(Constants.AdUnit.INCENTIVIZED);
        }
        if (interstitialAdUnitId == null || interstitialAdUnitId.equals("")) {
            adUnits.remove(Constants.AdUnit.INTERSTITIAL);
        }

        if (adUnits.size() == 0) {
            throw new ConfigurationException("No Iron Source Ad Units Configured!");
        }
    }

    @Override
    public List<String> getRequiredPermissions() {
        return Arrays.asList(
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE"
        );
    }

    @Override
    public List<String> getRequiredActivities() {
        return Arrays.asList(
                "com.ironsource.sdk.controller.ControllerActivity",
                "com.ironsource.sdk.controller.InterstitialActivity",
                "com.ironsource.sdk.controller.OpenUrlActivity"
        );
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "IronSource SDK v%s called with gdprConsent = %s", SDKUtils.getSDKVersion(), gdprConsent));

        // gdprConsent 0 sets consent to false and 1 sets it to true. Any other value leaves the
        // SDK's consent unchanged.
        if (isConsentApiAvailable()) {
            switch (gdprConsent) {
                case 0:
                    IronSource.setConsent(false);
                    break;
                case 1:
                    IronSource.setConsent(true);
                    break;
                default:
                    break;
            }
        } else {
            Logger.debug(String.format(Locale.ENGLISH,
                    "This version of IronSource SDK - v%s - is not supporting GDPR yet.\nPlease update to 6.7.9 or higher",
                    SDKUtils.getSDKVersion()));
        }
    }

    /**
     * The reflection result is stored in gdprSupported on the first call, and later calls return
     * the stored flag.
     */
    private boolean isConsentApiAvailable() {
        if(gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);
            try {
                // Looks up a public setConsent(boolean) on IronSource. If it is absent,
                // NoSuchMethodException leaves the flag false.
                IronSource.class.getMethod("setConsent", boolean.class);
                gdprSupported.set(true);
            } catch(NoSuchMethodException e) {
                // setConsent is only available in IronSource SDK 6.7.9 or higher
            }
        }
        return gdprSupported.get();
    }

    /**
     * Bound to one RewardedVideoAd for availability results. Display, click, reward and close
     * callbacks go instead to rewardedOnScreen, the ad shown last.
     */
    private class IronSourceRewardedListener implements RewardedVideoListener {

        private final RewardedVideoAd rewardedVideo;

        IronSourceRewardedListener(RewardedVideoAd rewardedAd) {
            this.rewardedVideo = rewardedAd;
        }

        public void onRewardedVideoAdOpened() {
            traceCallback();
            rewardedOnScreen.lifecycle.displayResult.set(DisplayResult.SUCCESS);
        }

        public void onRewardedVideoAdRewarded(Placement name) {
            // Reported at once: the SDK may deliver it before or after onRewardedVideoAdClosed.
            traceCallback();
            rewardedOnScreen.lifecycle.incentiveResult.set(true);
        }

        public void onRewardedVideoAdClicked(Placement placement) {
            traceCallback();
            rewardedOnScreen.lifecycle.clickEvent.set(true);
        }

        /**
         * Playback start and end produce no lifecycle event. Completion is reported from
         * onRewardedVideoAdClosed instead.
         */
        public void onRewardedVideoAdEnded() {}

        public void onRewardedVideoAdStarted() {}

        /**
         * Close, then completion. The incentive result is reported by onRewardedVideoAdRewarded,
         * which may still follow the close, so no reward is not reported here.
         */
        public void onRewardedVideoAdClosed() {
            traceCallback();
            rewardedOnScreen.lifecycle.closeEvent.set(true);
            rewardedOnScreen.lifecycle.finishEvent.set(true);
        }

        /**
         * Only a change to available completes the fetch. A change to unavailable is ignored, so
         * an unset future stays pending.
         */
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            if (available) {
                traceCallback();
                rewardedVideo.fetchFuture.set(new NetworkAdapter.FetchResult(rewardedVideo));
            }
        }

        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            traceCallback();
            // A show failure completes displayResult with the SDK's error message instead of
            // SUCCESS.
            rewardedOnScreen.lifecycle.displayResult.set(new DisplayResult(ironSourceError.getErrorMessage()));
        }
    }

    /**
     * Bound to one InterstitialAd for load results, while show callbacks go to
     * interstitialOnScreen, the interstitial shown last.
     */
    private class IronSourceInterstitialListener implements InterstitialListener {

        private final InterstitialAd interstitial;

        IronSourceInterstitialListener(InterstitialAd interstitial) {
            this.interstitial = interstitial;
        }

        public void onInterstitialAdReady() {
            traceCallback();
            interstitial.fetchFuture.set(new NetworkAdapter.FetchResult(interstitial));
        }

        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            traceCallback();

            // Maps ironSource load error codes to fetch failure reasons. For example, 509 gives
            // NO_FILL, 520 gives NETWORK_ERROR and 508 gives BAD_CREDENTIALS. Code 510 and any
            // unlisted code give UNKNOWN.
            Constants.FetchFailureReason fr;
            switch (ironSourceError.getErrorCode()) {
                case 509:
                    fr = Constants.FetchFailureReason.NO_FILL;
                    break;
                case 520:
                    fr = Constants.FetchFailureReason.NETWORK_ERROR;
                    break;
                case 501:
                case 502:
                case 505:
                case 524:
                case 526:
                case 527:
                    fr = Constants.FetchFailureReason.CONFIGURATION_ERROR;
                    break;
                case 508:
                    fr = Constants.FetchFailureReason.BAD_CREDENTIALS;
                    break;
                case 510:
                default:
                    fr = Constants.FetchFailureReason.UNKNOWN;
            }

            // The mapped reason is stored together with the SDK's own error message.
            interstitial.fetchFuture.set(new NetworkAdapter.FetchResult(new FetchFailure(fr, ironSourceError.getErrorMessage())));
        }

        public void onInterstitialAdOpened() {
            traceCallback();
            interstitialOnScreen.lifecycle.displayResult.set(DisplayResult.SUCCESS);
        }

        public void onInterstitialAdClosed() {
            traceCallback();
            interstitialOnScreen.lifecycle.closeEvent.set(true);
            interstitialOnScreen.lifecycle.finishEvent.set(true);
        }

        /**
         * Display success is reported from onInterstitialAdOpened, so this callback sets nothing.
         */
        public void onInterstitialAdShowSucceeded() {
        }

        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            traceCallback();
            interstitialOnScreen.lifecycle.displayResult.set(new DisplayResult(ironSourceError.getErrorMessage()));
        }

        public void onInterstitialAdClicked() {
            traceCallback();
            interstitialOnScreen.lifecycle.clickEvent.set(true);
        }
    }

    /**
     * Rewarded ad that records itself as rewardedOnScreen before calling the SDK, so callbacks
     * during its show reach its lifecycle.
     */
    private final class RewardedVideoAd extends AdBase {
        RewardedVideoAd(String adUnitId, AdDisplay lifecycle) {
            super(adUnitId, lifecycle);
        }

        @Override
        public AdDisplay show(ShowParams showParams, ShowConfig showConfig, AdKey adKey) {
            // Set before showRewardedVideo, so that callbacks fired by the show find this ad and
            // not an earlier one.
            rewardedOnScreen = this;
            IronSource.showRewardedVideo(adUnitId);
            return lifecycle;
        }
    }

    /**
     * Interstitial version of RewardedVideoAd, shown with showInterstitial and its ad unit id.
     */
    private final class InterstitialAd extends AdBase {
        InterstitialAd(String adUnitId, AdDisplay lifecycle) {
            super(adUnitId, lifecycle);
        }

        @Override
        public AdDisplay show(ShowParams showParams, ShowConfig showConfig, AdKey adKey) {
            // Set before showInterstitial for the same reason as in RewardedVideoAd.show().
            interstitialOnScreen = this;
            IronSource.showInterstitial(adUnitId);
            return lifecycle;
        }
    }

    /**
     * State for one fetched ad: its ad unit id, a fetchFuture that the listener completes with
     * this ad or a failure, and the AdDisplay that show callbacks complete.
     */
    abstract class AdBase implements NetworkAdapter.CachedAd {
        final String adUnitId;

        /**
         * Created with the ad, so every fetch has its own future. fetchAd() checks isDone() on it
         * to decide whether to reuse the ad.
         */
        final Future<NetworkAdapter.FetchResult> fetchFuture = Future.create();
        protected AdDisplay lifecycle;

        AdBase(String adUnitId, AdDisplay lifecycle) {
            this.adUnitId = adUnitId;
            this.lifecycle = lifecycle;
            // Every ad's lifecycle gets status code 9001 when the ad is constructed.
            this.lifecycle.statusCode = 9001;
        }

        @Override
        public void setShowListener(NetworkAdapter.CachedAd.ShowListener showListener) {
            //Nothing to do
        }

        @Override
        public AdDisplay show(ShowParams showParams, ShowConfig showConfig, AdKey adKey) {
            lifecycle.displayResult.set(DisplayResult.NOT_SUPPORTED);
            return lifecycle;
        }
    }
}
