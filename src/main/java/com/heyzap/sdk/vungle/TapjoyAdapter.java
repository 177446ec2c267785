/*
 * Wraps the Tapjoy SDK as a mediation adapter for incentivized and interstitial ads. onStart reads
 * the SDK key and placement names, drops ad units with no placement and calls Tapjoy.connect; the
 * connect listener then completes startFuture and keeps Tapjoy tracking the current activity. Each
 * fetchAd takes any stored programmatic response for its creative type and requests a placement
 * with a new listener that owns the fetch Future and an AdDisplay. Request callbacks settle the
 * Future with a TapjoyAd or a failure, and later show and dismiss callbacks write into that same
 * AdDisplay. Programmatic ads are reported through PmnEventReporter and get a distinct eCPM from
 * waterfall ads.
 */
package com.heyzap.sdk.vungle;

import android.text.TextUtils;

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
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.mediation.pmn.PMNAdapter;
import com.heyzap.mediation.pmn.PMNInfo;
import com.heyzap.mediation.pmn.PmnEventReporter;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.HeyzapAds;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TapjoyAdapter extends PMNAdapter {
    /**
     * Read from "sdk_key" in onStart and also passed to every PMNInfo that getInfo builds.
     */
    private String sdkKey;
    /**
     * Null or empty after onStart means the INCENTIVIZED unit is removed from adUnits.
     */
    private String incentivizedPlacementName;
    private String interstitialPlacementName;
    /**
     * Fetched lazily by updateUserToken and kept once non-null; getInfo returns null while it is
     * empty.
     */
    private String userToken;
    /**
     * Starts with both units and is trimmed in place by onStart; getSupportedAdUnits builds its
     * own set, so trimming does not affect it.
     */
    private final EnumSet<Constants.AdUnit> adUnits = EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);
    /**
     * Null until the first setGdprConsent call, which fills it with the result of the SDK version
     * check.
     */
    private AtomicBoolean gdprSupported = null;

    /**
     * One loaded placement ready to show; it shares its AdDisplay with the listener that loaded
     * it.
     */
    private final class TapjoyAd implements CachedAd {
        final TJPlacement placement;
        final String placementName;
        /**
         * Null for a waterfall ad; non-null marks the ad as programmatic for hasProgrammaticAd,
         * getEcpm, isWaterfallAd and isProgrammatic.
         */
        final ExchangeAdResponseProgrammatic programmatic;
        private final AdDisplay adDisplay;

        TapjoyAd(TJPlacement tJPlacement, AdDisplay adDisplay, ExchangeAdResponseProgrammatic exchangeAdResponseProgrammatic, String str) {
            this.placement = tJPlacement;
            this.adDisplay = adDisplay;
            this.placementName = str;
            this.programmatic = exchangeAdResponseProgrammatic;
        }

        @Override
        public final AdDisplay show(ShowParams showParams, ShowConfig showConfig, AdKey adKey) {
            // The show request is reported right away on the caller's thread, before the actual
            // show is queued.
            if (this.programmatic != null) {
                PmnEventReporter.fireShowRequested(this.programmatic.getContent(), this.placementName);
            }
            // The placement check and showContent run later on the adapter's executor, not on the
            // calling thread.
            TapjoyAdapter.this.executor.submit(new Runnable() {
                @Override
                public final void run() {
                    // With no placement or no content, nothing is shown and this path sets nothing
                    // on the AdDisplay; only programmatic ads report the reason as a show failure.
                    if (TapjoyAd.this.placement == null || !TapjoyAd.this.placement.isContentAvailable()) {
                        if (TapjoyAd.this.programmatic != null) {
                            if (TapjoyAd.this.placement == null) {
                                PmnEventReporter.fireShowFailed(TapjoyAd.this.programmatic.getContent(), TapjoyAd.this.placementName, "Null placement object");
                                return;
                            } else if (!TapjoyAd.this.placement.isContentAvailable()) {
                                PmnEventReporter.fireShowFailed(TapjoyAd.this.programmatic.getContent(), TapjoyAd.this.placementName, "Content isn't avaliable");
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    }
                    // This only starts the show; SUCCESS is set later when the listener's
                    // onContentShow fires.
                    TapjoyAd.this.placement.showContent();
                    if (TapjoyAd.this.programmatic != null) {
                        TapjoyAdapter.this.reportProgrammaticShow(TapjoyAd.this.programmatic.getContent(), TapjoyAd.this.placementName);
                    }
                }
            });
            // Returned before the show runs. SUCCESS, close, finish and reward events reach this
            // display later through the listener that created it, since both share the same
            // AdDisplay.
            return this.adDisplay;
        }

        /**
         * Ignored, because all show progress is delivered through the shared AdDisplay.
         */
        @Override
        public final void setShowListener(CachedAd.ShowListener showListener) {
        }
    }

    /**
     * Created once per interstitial fetch; whichever request callback fires settles its Future,
     * and the show callbacks update its AdDisplay.
     */
    private final class TapjoyInterstitialListener implements TJPlacementListener {
        private final Future<FetchResult> future;
        private final AdDisplay adDisplay;
        private final ExchangeAdResponseProgrammatic programmatic;

        private TapjoyInterstitialListener(Future<FetchResult> future, ExchangeAdResponseProgrammatic exchangeAdResponseProgrammatic) {
            this.future = future;
            this.programmatic = exchangeAdResponseProgrammatic;
            // Impression data comes from the programmatic response when there is one, otherwise it
            // is built for the INTERSTITIAL unit.
            this.adDisplay = new AdDisplay(false, exchangeAdResponseProgrammatic == null ? new MediationAdImpressionData(Constants.AdUnit.INTERSTITIAL) : exchangeAdResponseProgrammatic.getAdImpressionData().forAdUnit(Constants.AdUnit.INTERSTITIAL));
        }

        @Override
        public final void onRequestSuccess(TJPlacement tJPlacement) {
            // When content is available this does nothing, and the Future waits for
            // onContentReady; only the no-content case ends the fetch here as NO_FILL.
            if (!tJPlacement.isContentAvailable()) {
                this.future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No content available")));
                if (this.programmatic != null) {
                    // getPlacementId(VIDEO) returns interstitialPlacementName, so the reported id
                    // matches the placement name fetchAd requested.
                    PmnEventReporter.fireLoadFailed(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.VIDEO), "No content available");
                }
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement tJPlacement, TJError tJError) {
            // Every Tapjoy request error becomes an UNKNOWN failure that carries Tapjoy's message.
            this.future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, tJError.message)));
            if (this.programmatic != null) {
                PmnEventReporter.fireLoadFailed(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.VIDEO), tJError.message);
            }
        }

        @Override
        public final void onContentReady(TJPlacement tJPlacement) {
            TapjoyAdapter.traceCallback();
            // The new TapjoyAd gets this listener's adDisplay, so onContentShow and
            // onContentDismiss below reach whoever later calls show.
            this.future.set(new FetchResult(new TapjoyAd(tJPlacement, this.adDisplay, this.programmatic, TapjoyAdapter.this.getPlacementId(Constants.CreativeType.VIDEO))));
            if (this.programmatic != null) {
                PmnEventReporter.fireLoadSucceeded(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.VIDEO));
            }
        }

        @Override
        public final void onContentShow(TJPlacement tJPlacement) {
            TapjoyAdapter.traceCallback();
            // The display counts as successful only once Tapjoy reports the content on screen;
            // programmatic ads also log a show success and an impression.
            this.adDisplay.displayResult.set(DisplayResult.SUCCESS);
            if (this.programmatic != null) {
                PmnEventReporter.fireShowSucceeded(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.VIDEO));
                Logger.debug("TapjoyAdapter: reporting PMN impression");
                TapjoyAdapter.this.reportImpression(this.programmatic);
            }
        }

        @Override
        public final void onContentDismiss(TJPlacement tJPlacement) {
            TapjoyAdapter.traceCallback();
            // Close and finish are set together on dismiss; an interstitial never sets an
            // incentive result.
            this.adDisplay.closeEvent.set(true);
            this.adDisplay.finishEvent.set(true);
        }

        @Override
        public final void onPurchaseRequest(TJPlacement tJPlacement, TJActionRequest tJActionRequest, String str) {
        }

        @Override
        public final void onRewardRequest(TJPlacement tJPlacement, TJActionRequest tJActionRequest, String str, int i) {
        }
    }

    /**
     * Also a TJVideoListener, so video completion decides whether the reward is granted on
     * dismiss.
     */
    private final class TapjoyIncentivizedListener implements TJPlacementListener, TJVideoListener {
        private final Future<FetchResult> future;
        private final AdDisplay adDisplay;
        private final ExchangeAdResponseProgrammatic programmatic;
        /**
         * Set by onVideoComplete; read and reset in onContentDismiss.
         */
        private boolean videoCompleted;

        private TapjoyIncentivizedListener(Future<FetchResult> future, ExchangeAdResponseProgrammatic exchangeAdResponseProgrammatic) {
            this.videoCompleted = false;
            this.future = future;
            this.programmatic = exchangeAdResponseProgrammatic;
            this.adDisplay = new AdDisplay(false, exchangeAdResponseProgrammatic == null ? new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED) : exchangeAdResponseProgrammatic.getAdImpressionData().forAdUnit(Constants.AdUnit.INCENTIVIZED));
        }

        @Override
        public final void onRequestSuccess(TJPlacement tJPlacement) {
            if (!tJPlacement.isContentAvailable()) {
                this.future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No content available")));
                if (this.programmatic != null) {
                    PmnEventReporter.fireLoadFailed(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.INCENTIVIZED), "No content available");
                }
            }
        }

        @Override
        public final void onRequestFailure(TJPlacement tJPlacement, TJError tJError) {
            this.future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, tJError.message)));
            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + this.programmatic);
            if (this.programmatic != null) {
                PmnEventReporter.fireLoadFailed(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.INCENTIVIZED), tJError.message);
            }
        }

        @Override
        public final void onContentReady(TJPlacement tJPlacement) {
            TapjoyAdapter.traceCallback();
            if (this.programmatic != null) {
                // In this listener the load success is reported before the Future is set.
                PmnEventReporter.fireLoadSucceeded(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.INCENTIVIZED));
            }
            this.future.set(new FetchResult(new TapjoyAd(tJPlacement, this.adDisplay, this.programmatic, TapjoyAdapter.this.getPlacementId(Constants.CreativeType.INCENTIVIZED))));
            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + this.programmatic);
        }

        @Override
        public final void onContentShow(TJPlacement tJPlacement) {
            // Registers this instance as Tapjoy's single, global video listener only while its
            // content is showing, so onVideoComplete reaches this ad.
            Tapjoy.setVideoListener(this);
            TapjoyAdapter.traceCallback();
            this.adDisplay.displayResult.set(DisplayResult.SUCCESS);
            if (this.programmatic != null) {
                PmnEventReporter.fireShowSucceeded(this.programmatic.getContent(), TapjoyAdapter.this.getPlacementId(Constants.CreativeType.INCENTIVIZED));
                Logger.debug("TapjoyAdapter: reporting PMN impression");
                TapjoyAdapter.this.reportImpression(this.programmatic);
            }
        }

        @Override
        public final void onContentDismiss(TJPlacement tJPlacement) {
            // Unregistered first so that video events after dismissal do not reach a finished ad.
            Tapjoy.setVideoListener(null);
            TapjoyAdapter.traceCallback();
            // Incentive result is whether onVideoComplete came first; for example, closing
            // mid-video gives false. The reset makes any later show of this listener start from
            // false.
            this.adDisplay.incentiveResult.set(this.videoCompleted);
            this.videoCompleted = false;
            TapjoyAdapter.traceCallback();
            this.adDisplay.closeEvent.set(true);
            this.adDisplay.finishEvent.set(true);
        }

        @Override
        public final void onPurchaseRequest(TJPlacement tJPlacement, TJActionRequest tJActionRequest, String str) {
        }

        @Override
        public final void onRewardRequest(TJPlacement tJPlacement, TJActionRequest tJActionRequest, String str, int i) {
        }

        @Override
        public final void onVideoStart() {
        }

        @Override
        public final void onVideoError(int i) {
            // A video error is written to the fetch Future as an UNKNOWN failure, not to the
            // AdDisplay.
            this.future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, "Video error")));
        }

        @Override
        public final void onVideoComplete() {
            this.videoCompleted = true;
        }
    }

    /**
     * Receives the outcome of the Tapjoy.connect call made in onStart.
     */
    private final class TapjoyConnectListener implements TJConnectListener {
        @Override
        public final void onConnectSuccess() {
            TapjoyAdapter.traceCallback();
            // The activity is handed to Tapjoy before startFuture reports STARTED.
            Tapjoy.setActivity(TapjoyAdapter.this.contextRef.activity);
            TapjoyAdapter.this.startFuture.set(AdapterState.STARTED);
            // Keep Tapjoy pointed at the current activity whenever it changes
            TapjoyAdapter.this.contextRef.addActivityListener(new Runnable() {
                @Override
                public final void run() {
                    Tapjoy.setActivity(TapjoyAdapter.this.contextRef.activity);
                }
            }, TapjoyAdapter.this.executor);
            // The user token is available only once connected, so it is fetched here ahead of any
            // getInfo call.
            TapjoyAdapter.this.updateUserToken();
        }

        @Override
        public final void onConnectFailure() {
            // A failed connect completes startFuture exceptionally, leaving the adapter unstarted.
            TapjoyAdapter.this.startFuture.setException(new Exception("Tapjoy SDK connection failed."));
        }
    }

    @Override
    public final String getVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public final EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        // Both units regardless of configuration; getEnabledAdUnits gives the configured subset.
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getEnabledAdUnits() {
        // Returns the live field, so the result reflects the trimming done in onStart.
        return this.adUnits;
    }

    @Override
    public final List<String> getRequiredPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    }

    @Override
    public final List<String> getRequiredActivities() {
        // Fixed list of the Tapjoy activity class names this adapter reports as required.
        return Arrays.asList("com.tapjoy.TJAdUnitActivity", "com.tapjoy.mraid.view.ActionHandler", "com.tapjoy.mraid.view.Browser", "com.tapjoy.TJContentActivity");
    }

    @Override
    public final void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s", Tapjoy.getVersion(), gdprConsent));
        // The version check runs once; later calls reuse the cached result in gdprSupported.
        if (this.gdprSupported == null) {
            this.gdprSupported = new AtomicBoolean(false);
            this.gdprSupported.set(Utils.isVersionAtLeast(Tapjoy.getVersion(), "11.12.2"));
        }
        // On an SDK below the version checked above, consent is only logged as a warning and never
        // passed to Tapjoy.
        if (!this.gdprSupported.get()) {
            Logger.warn(String.format(Locale.ENGLISH, "This version of TapJoy SDK - v%s - is not supporting GDPR yet.\nPlease update to 11.12.2+", Tapjoy.getVersion()));
        } else if (gdprConsent == -1) {
        } else {
            // Any value other than -1 reaches Tapjoy as its decimal string, for example 1 becomes
            // "1"; -1 leaves consent untouched.
            Tapjoy.setUserConsent(Integer.toString(gdprConsent));
        }
    }

    @Override
    public final String getName() {
        return "Tapjoy";
    }

    @Override
    public final String getNetworkName() {
        // Lowercase key that getInfo also uses as the network name in every PMNInfo.
        return "tapjoy";
    }

    @Override
    public final boolean isInternal() {
        return false;
    }

    @Override
    protected final void onStart() throws ConfigurationException {
        // An Activity is required because connect uses its application context and
        // Tapjoy.setActivity uses the activity itself.
        if (this.contextRef.activity == null) {
            throw new ConfigurationException("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Tapjoy.");
        }
        this.sdkKey = this.configuration.getValue("sdk_key");
        // A null or empty key skips all setup and ends in the exception at the bottom.
        if (this.sdkKey != null && !this.sdkKey.equals("")) {
            this.incentivizedPlacementName = this.configuration.getValue("incentivized_placement_name");
            this.interstitialPlacementName = this.configuration.getValue("interstitial_placement_name");
            // Units without a placement name are dropped; for example, only an interstitial name
            // leaves adUnits as {INTERSTITIAL}.
            if (this.incentivizedPlacementName == null || this.incentivizedPlacementName.equals("")) {
                this.adUnits.remove(Constants.AdUnit.INCENTIVIZED);
            }
            if (this.interstitialPlacementName == null || this.interstitialPlacementName.equals("")) {
                this.adUnits.remove(Constants.AdUnit.INTERSTITIAL);
            }
            // With both names missing, setup fails here and Tapjoy.connect is never called.
            if (this.adUnits.size() == 0) {
                throw new ConfigurationException("No Tapjoy Ad Units Configured!");
            }
            // Connect flags stay empty unless verbose third-party logging is on.
            Hashtable connectFlags = new Hashtable();
            if (HeyzapAds.isThirdPartyVerboseLogging()) {
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                Tapjoy.setDebugEnabled(true);
            }
            // onStart returns before connecting finishes; the result arrives in
            // TapjoyConnectListener.
            Tapjoy.connect(this.contextRef.activity.getApplicationContext(), this.sdkKey, connectFlags, new TapjoyConnectListener());
            return;
        }
        throw new ConfigurationException("No SDK Key for Tapjoy");
    }

    @Override
    protected final void onStop() {
    }

    @Override
    protected final boolean requiresActivity() {
        return true;
    }

    @Override
    protected final Future<FetchResult> fetchAd(FetchOptions fetchOptions) {
        // The Future is returned at once and settled later by a listener callback, or right away
        // on failure.
        Future<FetchResult> future = Future.create();
        Constants.CreativeType creativeType = fetchOptions.creativeType;
        // The stored programmatic response for this creative type is removed as it is read, so
        // only one fetch can use it.
        ExchangeAdResponseProgrammatic exchangeAdResponseProgrammatic = this.programmaticResponses.get(creativeType);
        this.programmaticResponses.remove(creativeType);
        // Without a connection the future is given a configuration failure, and no placement is
        // requested.
        if (!Tapjoy.isConnected()) {
            future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return future;
        }
        // STATIC uses the interstitial placement and INCENTIVIZED the incentivized one; any other
        // type, VIDEO included, fails with CONFIGURATION_ERROR.
        switch (creativeType) {
            case STATIC:
                TapjoyInterstitialListener tapjoyInterstitialListener = new TapjoyInterstitialListener(future, exchangeAdResponseProgrammatic);
                TJPlacement placement = Tapjoy.getPlacement(this.interstitialPlacementName, tapjoyInterstitialListener);
                // Tags the placement with a mediation name and adapter version before the request.
                placement.setMediationName("heyzap");
                placement.setAdapterVersion("1.0");
                if (exchangeAdResponseProgrammatic != null) {
                    // Auction data is attached only when the markup yields both an id and
                    // ext_data.
                    HashMap<String, String> auctionData = buildAuctionData(exchangeAdResponseProgrammatic);
                    if (auctionData != null) {
                        placement.setAuctionData(auctionData);
                    }
                }
                if (exchangeAdResponseProgrammatic != null) {
                    // The network request is reported before requestContent starts the load.
                    PmnEventReporter.fireRequestNetwork(exchangeAdResponseProgrammatic.getContent(), this.interstitialPlacementName);
                }
                // Starts the asynchronous load; tapjoyInterstitialListener settles the Future.
                placement.requestContent();
                break;
            case INCENTIVIZED:
                TapjoyIncentivizedListener tapjoyIncentivizedListener = new TapjoyIncentivizedListener(future, exchangeAdResponseProgrammatic);
                TJPlacement incentivizedPlacement = Tapjoy.getPlacement(this.incentivizedPlacementName, tapjoyIncentivizedListener);
                incentivizedPlacement.setMediationName("heyzap");
                incentivizedPlacement.setAdapterVersion("1.0");
                if (exchangeAdResponseProgrammatic != null) {
                    HashMap<String, String> incentivizedAuctionData = buildAuctionData(exchangeAdResponseProgrammatic);
                    if (incentivizedAuctionData != null) {
                        incentivizedPlacement.setAuctionData(incentivizedAuctionData);
                    }
                }
                if (exchangeAdResponseProgrammatic != null) {
                    PmnEventReporter.fireRequestNetwork(exchangeAdResponseProgrammatic.getContent(), this.incentivizedPlacementName);
                }
                incentivizedPlacement.requestContent();
                break;
            default:
                future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "Unsupported Creative Type")));
                break;
        }
        return future;
    }

    // Reads the "id" and "ext_data" auction fields from the programmatic ad markup
    private static HashMap<String, String> buildAuctionData(ExchangeAdResponseProgrammatic exchangeAdResponseProgrammatic) {
        // Stays null for a null response, markup that is not JSON, or a missing or empty field.
        HashMap<String, String> auctionData = null;
        if (exchangeAdResponseProgrammatic != null) {
            String adMarkup = exchangeAdResponseProgrammatic.getAdMarkup();
            JSONObject jSONObject = null;
            try {
                jSONObject = new JSONObject(adMarkup);
            } catch (Throwable th) {
                // Markup that is not JSON yields no auction data
            }
            if (jSONObject != null) {
                // optString returns "" for absent keys, so {"id":"a"} gives no map and
                // {"id":"a","ext_data":"b"} gives both entries.
                String id = jSONObject.optString("id");
                String extData = jSONObject.optString("ext_data");
                if (!TextUtils.isEmpty(extData) && !TextUtils.isEmpty(id)) {
                    auctionData = new HashMap<>();
                    auctionData.put("id", id);
                    auctionData.put("ext_data", extData);
                }
            }
        }
        return auctionData;
    }

    @Override
    public final PMNInfo getInfo(Constants.CreativeType creativeType) {
        boolean interstitialType = true;
        // Retries fetching the token, since earlier attempts may have left it null.
        updateUserToken();
        if (TextUtils.isEmpty(this.userToken)) {
            return null;
        }
        // Incentivized takes part in bidding only when bidding is enabled for its placement name.
        if (creativeType.equals(Constants.CreativeType.INCENTIVIZED) && this.configuration.isBiddingEnabled(this.incentivizedPlacementName)) {
            return new PMNInfo("tapjoy", creativeType, this.sdkKey, this.incentivizedPlacementName, this.userToken);
        }
        // VIDEO and STATIC count as interstitial; for example, INCENTIVIZED without bidding falls
        // through with interstitialType false and returns null.
        if (!creativeType.equals(Constants.CreativeType.VIDEO) && !creativeType.equals(Constants.CreativeType.STATIC)) {
            interstitialType = false;
        }
        if (interstitialType && this.configuration.isBiddingEnabled(this.interstitialPlacementName)) {
            return new PMNInfo("tapjoy", creativeType, this.sdkKey, this.interstitialPlacementName, this.userToken);
        }
        return null;
    }

    @Override
    public final String getPlacementId(Constants.CreativeType creativeType) {
        // VIDEO and STATIC share the interstitial placement; unknown types give null.
        if (creativeType.equals(Constants.CreativeType.VIDEO) || creativeType.equals(Constants.CreativeType.STATIC)) {
            return this.interstitialPlacementName;
        }
        if (creativeType.equals(Constants.CreativeType.INCENTIVIZED)) {
            return this.incentivizedPlacementName;
        }
        return null;
    }

    @Override
    public final EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // VIDEO maps to no ad unit here, even though getPlacementId and getInfo treat it as
        // interstitial.
        switch (creativeType) {
            case STATIC:
                return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            case INCENTIVIZED:
                return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            default:
                return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    @Override
    public final Boolean isOnClasspath() {
        // Checks for the Tapjoy entry class by name, without loading the SDK through a direct
        // reference.
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    @Override
    public final boolean hasProgrammaticAd(AdKey adKey) {
        // True only for a cached TapjoyAd that came from a programmatic response.
        CachedAd cachedAd = getCachedAd(adKey);
        if (cachedAd instanceof TapjoyAd) {
            return ((TapjoyAd) cachedAd).programmatic != null;
        }
        return false;
    }

    @Override
    public final Double getEcpm(AdKey adKey) {
        CachedAd cachedAd = getCachedAd(adKey);
        if (cachedAd instanceof TapjoyAd) {
            // Programmatic Tapjoy ads report the largest double value and waterfall Tapjoy ads
            // 0.0; other cached ads fall back to the parent's eCPM.
            return ((TapjoyAd) cachedAd).programmatic != null ? Double.MAX_VALUE : 0.0d;
        }
        return super.getEcpm(adKey);
    }

    @Override
    protected final boolean isWaterfallAd(CachedAd cachedAd) {
        if (cachedAd instanceof TapjoyAd) {
            // A TapjoyAd counts as a waterfall ad exactly when it has no programmatic response.
            return ((TapjoyAd) cachedAd).programmatic == null;
        }
        return super.isWaterfallAd(cachedAd);
    }

    @Override
    protected final boolean isProgrammatic(AdKey adKey) {
        CachedAd cachedAd = getCachedAd(adKey);
        if (cachedAd instanceof TapjoyAd) {
            return ((TapjoyAd) cachedAd).programmatic != null;
        }
        return false;
    }

    /**
     * Fetches only while the token is null; if getUserToken throws, the token stays null and the
     * next call tries again.
     */
    private void updateUserToken() {
        if (this.userToken == null) {
            try {
                this.userToken = Tapjoy.getUserToken();
            } catch (Throwable th) {
            }
        }
    }
}
