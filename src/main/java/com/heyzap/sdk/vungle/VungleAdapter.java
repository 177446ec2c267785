/*
 * Adapts the Vungle SDK to the mediation NetworkAdapter contract. readConfig reads the app ID and
 * placement IDs and decides which ad units are enabled. onStart initializes Vungle, and on success
 * builds one PlacementAd per placement ID, the shared load and play callbacks and the ad config,
 * then completes startFuture. fetchAd binds the caller's future to a placement's result and asks
 * Vungle to load it; LoadCallback completes that result, show plays the ad, and PlayCallback
 * drives the AdDisplay events before renew replaces the entry. fetchAd and show rely on the state
 * that onSuccess creates.
 */
package com.heyzap.sdk.vungle;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.Futures;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.sdk.ads.HeyzapAds;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VungleAdapter extends NetworkAdapter {

    /**
     * Keyed by placement ID and filled in onSuccess; renew replaces an entry after each show or
     * error, so lookups always reach the current PlacementAd.
     */
    private final Map<String, PlacementAd> placements = new HashMap<String, PlacementAd>(2);
    private String appId;
    private String videoPlacementId;
    private String incentivizedPlacementId;
    /**
     * Built in onSuccess and passed to every playAd call, so shows use unmuted, auto-rotating
     * playback.
     */
    private AdConfig adConfig;
    /**
     * Filled by readConfig and returned as-is by getEnabledAdUnits.
     */
    private EnumSet<Constants.AdUnit> adUnits = EnumSet.noneOf(Constants.AdUnit.class);
    /**
     * Both callbacks are single instances shared by all placements and route events by placement
     * ID; they stay null until onSuccess runs.
     */
    private LoadCallback loadCallback;
    private PlayCallback playCallback;

    // -1 until a consent value arrives before the SDK has started
    private int pendingGdprConsent = -1;

    @Override
    public final Boolean isOnClasspath() {
        return Utils.classExists("com.vungle.warren.Vungle");
    }

    @Override
    public final void readConfig() throws ConfigurationException {
        // The app ID is required, while each placement ID is optional on its own.
        appId = configuration.getValue("app_id");

        if (appId == null) {
            throw new ConfigurationException("Vungle App ID not present.");
        }

        videoPlacementId = configuration.getValue("video_placement_id");
        incentivizedPlacementId = configuration.getValue("incentivized_placement_id");

        // A video placement enables both VIDEO and INTERSTITIAL, matching
        // getAdUnitsForCreativeType, which maps the VIDEO creative type to both units.
        if (videoPlacementId != null && !videoPlacementId.isEmpty()) {
            adUnits.add(Constants.AdUnit.VIDEO);
            adUnits.add(Constants.AdUnit.INTERSTITIAL);
        }

        if (incentivizedPlacementId != null && !incentivizedPlacementId.isEmpty()) {
            adUnits.add(Constants.AdUnit.INCENTIVIZED);
        }

        // For example, with both placement IDs null or empty no unit is added and configuration
        // fails.
        if (adUnits.size() == 0) {
            throw new ConfigurationException("No Vungle Ad Units Configured!");
        }


        if (HeyzapAds.isThirdPartyVerboseLogging()) {
            System.setProperty("log.tag.Vungle", "VERBOSE");
            System.setProperty("log.tag.VungleDevice", "VERBOSE");
            System.setProperty("log.tag.VungleDebug", "VERBOSE");
        }
    }

    @Override
    protected final void onStart() {
        // Passes the application context rather than the current context.
        Vungle.init(appId, contextRef.context.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess() {
                // Applies any consent that setGdprConsent stored before start; the initial -1
                // matches neither consent case and sends nothing.
                setGdprConsent(pendingGdprConsent);

                adConfig = new AdConfig();
                adConfig.setMuted(false);
                adConfig.setAutoRotate(true);

                // Each entry gets its own AdDisplay tagged with its ad unit; renew later copies
                // that unit into the replacement entry.
                placements.put(incentivizedPlacementId, new PlacementAd(
                        incentivizedPlacementId,
                        new AdDisplay(false, new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED))));

                placements.put(videoPlacementId, new PlacementAd(
                        videoPlacementId,
                        new AdDisplay(false, new MediationAdImpressionData(Constants.AdUnit.VIDEO))));

                loadCallback = new LoadCallback();
                playCallback = new PlayCallback();

                traceCallback();

                // Start is reported only after placements, callbacks and config exist, which
                // fetchAd and show depend on.
                startFuture.set(AdapterState.STARTED);
            }

            @Override
            public void onError(final Throwable e) {
                Logger.error("Vungle failed to start: ", e);
                // The init failure reaches the caller through startFuture.
                startFuture.setException(e);
            }

            @Override
            public void onAutoCacheAdAvailable(String placementReferenceId) {

            }
        });
    }

    @Override
    public final EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(Constants.AdUnit.INTERSTITIAL, Constants.AdUnit.VIDEO, Constants.AdUnit.INCENTIVIZED);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getEnabledAdUnits() {
        return adUnits;
    }

    @Override
    public final EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // For example, the VIDEO creative type yields INTERSTITIAL and VIDEO, INCENTIVIZED yields
        // only INCENTIVIZED, and any other type yields an empty set.
        switch (creativeType) {
            case VIDEO:
                return EnumSet.of(Constants.AdUnit.INTERSTITIAL, Constants.AdUnit.VIDEO);
            case INCENTIVIZED:
                return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
        }

        return EnumSet.noneOf(Constants.AdUnit.class);
    }

    @Override
    protected final Future<FetchResult> fetchAd(final FetchOptions request) {
        // For creative types other than VIDEO and INCENTIVIZED, the switch does nothing and this
        // future is returned with nothing completing it here.
        Future<FetchResult> result = Future.create();

        final Constants.CreativeType creativeType = request.creativeType;

        switch (creativeType) {
            case VIDEO:
                // The placement's future is bound before loadAd so a callback that arrives quickly
                // still completes the returned result. Each PlacementAd's future is set once;
                // later fetches of the same placement get the same completed result until onAdEnd
                // or a load or play error swaps in a new entry.
                Futures.forward(getPlacement(videoPlacementId).result, result, executor);

                Vungle.loadAd(videoPlacementId, loadCallback);
                break;
            case INCENTIVIZED:
                // Same flow as video: bind the result first, then load.
                Futures.forward(getPlacement(incentivizedPlacementId).result, result, executor);

                Vungle.loadAd(incentivizedPlacementId, loadCallback);
                break;
        }

        return result;
    }

    private PlacementAd getPlacement(String placementId) {
        // Returns null for an ID that has no entry.
        return placements.get(placementId);
    }

    /** Replaces a placement's entry with a fresh one of the same ad unit. */
    private void renew(PlacementAd placementAd) {
        // The new entry carries a new, unset result future and new AdDisplay events, so the next
        // fetchAd waits on a fresh load rather than reusing the completed one.
        placements.put(placementAd.placementId, new PlacementAd(
                placementAd.placementId,
                new AdDisplay(false, new MediationAdImpressionData(placementAd.ad.impressionData.adUnit))));
    }

    @Override
    public final List<String> getRequiredPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        );
    }

    @Override
    public final List<String> getRequiredActivities() {
        return Collections.singletonList("com.vungle.warren.ui.VungleActivity");
    }

    @Override
    public final void setGdprConsent(int status) {
        Logger.debug(String.format(Locale.ENGLISH, "Vungle SDK v%s called with gdprConsent = %s", getVersion(), status));

        // After start, status 0 opts out, 1 opts in, and any other value is ignored; before start
        // only the most recent status is kept.
        if (started.get()) {
            switch (status) {
                case 0:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    break;
                case 1:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    break;
            }
        } else {
            Logger.debug("Vungle does not support setting the GDPR consent before starting. Keeping it for after start...");

            this.pendingGdprConsent = status;
        }
    }

    @Override
    public final String getName() {
        return "Vungle";
    }

    @Override
    public final String getVersion() {
        return "6.3.24";
    }

    @Override
    public final String getNetworkName() {
        return "vungle";
    }

    @Override
    public final boolean isSandbox() {
        return false;
    }

    @Override
    protected final boolean isCachingSupported() {
        return true;
    }

    /**
     * Maps Vungle load events onto the result future of the placement that is current when the
     * event arrives.
     */
    private final class LoadCallback implements LoadAdCallback {

        @Override
        public void onAdLoad(String placementId) {
            // Callbacks are keyed by placement ID, so an ID not created in onStart or renew
            // yields null here.
            getPlacement(placementId).result.set(new FetchResult(getPlacement(placementId)));

            traceCallback();
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            PlacementAd placementAd = getPlacement(placementReferenceId);
            // Fails the future that fetchAd forwarded, keeping the Vungle error as the cause.
            placementAd.result.setException(new Exception("Vungle fetch failed", throwable));
            // A failed placement is replaced with a fresh one too, so the next fetch loads again
            renew(placementAd);
        }
    }

    /**
     * Maps Vungle playback events onto the AdDisplay of the placement entry that show played.
     */
    private final class PlayCallback implements PlayAdCallback {

        @Override
        public void onAdStart(String placementReferenceId) {
            traceCallback();
            traceCallback();

            // A display counts as successful as soon as playback starts, before the ad ends.
            getPlacement(placementReferenceId).ad.displayResult.set(DisplayResult.SUCCESS);
        }

        @Override
        public void onAdEnd(String placementReferenceId, boolean completed, boolean isCTAClicked) {
            PlacementAd placementAd = getPlacement(placementReferenceId);

            if (isCTAClicked) {
                traceCallback();

                placementAd.ad.clickEvent.set(true);
            }

            // Only the incentivized placement reports a reward, set from Vungle's completed flag.
            if (incentivizedPlacementId != null && incentivizedPlacementId.equals(placementReferenceId)) {
                traceCallback();

                placementAd.ad.incentiveResult.set(completed);
            }

            traceCallback();
            traceCallback();

            // Close and finish are both signalled when the ad ends, before the entry is renewed.
            placementAd.ad.closeEvent.set(true);
            placementAd.ad.finishEvent.set(true);
            // A shown placement is replaced with a fresh one for the next fetch
            renew(placementAd);
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            traceCallback();

            PlacementAd placementAd = getPlacement(placementReferenceId);
            // The display failure carries the error's localized message.
            placementAd.ad.displayResult.set(new DisplayResult(throwable.getLocalizedMessage()));
            // A failed placement is replaced with a fresh one too, so the next show has its own events
            renew(placementAd);
        }
    }

    /**
     * Holds one placement's fetch result and the AdDisplay whose events a single show reports.
     */
    private final class PlacementAd implements NetworkAdapter.CachedAd {

        private final String placementId;
        final Future<FetchResult> result = Future.create();
        AdDisplay ad;

        PlacementAd(final String placementId, AdDisplay ad) {
            this.placementId = placementId;
            this.ad = ad;

            // Every display gets a 60-second timeout, including those created by renew.
            ad.timeoutSeconds = 60;
        }

        @Override
        public void setShowListener(CachedAd.ShowListener listener) {

        }

        @Override
        public AdDisplay show(
                final ShowParams showParams,
                final ShowConfig showConfig,
                final AdKey adKey) {
            // Playback runs asynchronously; the AdDisplay returned below is completed later by
            // PlayCallback under this placement ID.
            Vungle.playAd(
                    placementId,
                    adConfig,
                    playCallback);

            return ad;
        }
    }
}
