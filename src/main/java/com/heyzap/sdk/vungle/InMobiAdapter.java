/*
 * Adapts InMobi interstitials to the mediation layer's NetworkAdapter contract, offering only the
 * interstitial ad unit and only for STATIC creatives. fetchAd returns a result future at once and
 * hands a FetchPipeline, plus a handle chained to a 60-second timeout future, to FetchTimeoutTask.
 * requestInterstitial asks the SDK on mainExecutor, and InMobiInterstitialListener completes the
 * result when the load answers. The placement id read by readConfig goes into each request, and a
 * loaded ad's show events come back through one AdDisplay per listener.
 */
package com.heyzap.sdk.vungle;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.TimeoutFutures;
import com.heyzap.common.concurrency.TimeoutHandle;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.show.ShowParams;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * InMobi interstitials (STATIC). A fetch runs through a FetchPipeline: FetchTimeoutTask requests
 * the interstitial, InterstitialFetchCallback loads it, InMobiInterstitialListener completes it.
 */
public class InMobiAdapter extends NetworkAdapter {

    // Bounds a whole fetch: the 30-second request and the load after it.
    static final int FETCH_TIMEOUT_SECONDS = 60;

    /**
     * Built once as a singleton map, so getExtras hands out this same instance and a caller's put
     * throws UnsupportedOperationException rather than altering it.
     */
    private static final Map<String, String> EXTRAS = Collections.singletonMap("mediator", "com.heyzap.mediation");

    /**
     * Null until readConfig succeeds; requestInterstitial passes whatever value it holds at that
     * moment.
     */
    private Long placementId;

    static Map<String, String> getExtras() {
        return EXTRAS;
    }

    @Override
    public final Boolean isOnClasspath() {
        return Utils.classExists("com.inmobi.ads.InMobiInterstitial");
    }

    @Override
    public final String getName() {
        return "InMobi";
    }

    @Override
    public final String getVersion() {
        return "7.0.0";
    }

    @Override
    public final String getNetworkName() {
        return "inmobi";
    }

    @Override
    protected final void readConfig() throws ConfigurationException {
        try {
            // Long.valueOf throws NumberFormatException for null as well as for text such as
            // "abc", so a null and a malformed placement_id end in the same
            // ConfigurationException; "12345" parses to 12345L.
            placementId = Long.valueOf(configuration.getValue("placement_id"));
        } catch (NumberFormatException e) {
            throw new ConfigurationException("InMobi placement_id missing or not a number.");
        }
    }

    @Override
    protected final void onStart() {
        // No SDK setup is awaited: the start future is marked STARTED immediately.
        startFuture.set(AdapterState.STARTED);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getEnabledAdUnits() {
        return getSupportedAdUnits();
    }

    @Override
    public final EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // STATIC maps to the interstitial unit and every other creative type to an empty set, the
        // same split the check at the top of fetchAd enforces.
        return creativeType == Constants.CreativeType.STATIC ? getSupportedAdUnits() : EnumSet.noneOf(Constants.AdUnit.class);
    }

    @Override
    protected final Future<FetchResult> fetchAd(FetchOptions fetchOptions) {
        Future<FetchResult> result = Future.create();
        // Any non-STATIC request, such as VIDEO, is answered here with a CONFIGURATION_ERROR
        // failure and starts no timeout, pipeline or SDK call.
        if (fetchOptions.creativeType != Constants.CreativeType.STATIC) {
            result.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "InMobi fetches static interstitials only")));
            return result;
        }

        // Made before the pipeline because the pipeline carries it; the handle set below is
        // chained to this same future.
        Future<Void> timeoutFuture = TimeoutFutures.future(Future.<Void>create(), scheduler, FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        FetchPipeline pipeline = new FetchPipeline(this, fetchOptions, result, timeoutFuture);

        // The task runs once the handle is set, so it is built first.
        Future<TimeoutHandle> timeoutHandle = Future.create();
        new FetchTimeoutTask(pipeline, timeoutHandle);
        timeoutHandle.set(FutureUtils.chain(timeoutFuture, new TimeoutHandle()));
        // The caller gets the still-pending result right away; it is completed later, for instance
        // by InMobiInterstitialListener's load callbacks.
        return result;
    }

    /** Asks InMobi for an interstitial on the main thread. */
    Future<InMobiInterstitial> requestInterstitial(FetchOptions fetchOptions) {
        // Completed from the SDK's request callbacks, not here: success sets the returned
        // interstitial and failure sets an Exception carrying the SDK's error text, so callers see
        // a failed future rather than a null.
        final Future<InMobiInterstitial> interstitial = Future.create();
        // The request is queued on mainExecutor and this method returns without waiting for it.
        mainExecutor.submit(new InterstitialRequestTask(this, placementId, new InMobiInterstitial.InterstitialAdRequestListener() {
            @Override
            public void onAdRequestSucceeded(InMobiInterstitial received) {
                traceCallback();
                interstitial.set(received);
            }

            @Override
            public void onAdRequestFailed(String error) {
                traceCallback();
                interstitial.setException(new Exception(error));
            }
        }));
        return interstitial;
    }

    @Override
    public final List<String> getRequiredPermissions() {
        return Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public final List<String> getRequiredActivities() {
        return Collections.emptyList();
    }

    /**
     * Completes the fetch when the interstitial loads, then reports the events of its show. The
     * timeout handle bounds the load and is released once it answers.
     */
    final class InMobiInterstitialListener implements InMobiInterstitial.InterstitialAdListener {

        final TimeoutHandle timeoutHandle;
        final Future<FetchResult> resultCallback;
        /**
         * One display per listener: every show of the cached ad returns this same object, and the
         * display callbacks below fill its futures.
         */
        final AdDisplay display = new AdDisplay(new MediationAdImpressionData(Constants.AdUnit.INTERSTITIAL));

        InMobiInterstitialListener(TimeoutHandle timeoutHandle, Future<FetchResult> resultCallback) {
            this.timeoutHandle = timeoutHandle;
            this.resultCallback = resultCallback;
            // Attaching in the constructor ties the result to the handle before the listener
            // object can be handed to the SDK, so no load callback can arrive first.
            timeoutHandle.attach(resultCallback, executor);
        }

        @Override
        public void onAdLoadSucceeded(final InMobiInterstitial interstitial) {
            traceCallback();
            // Released before the result is set, here and in onAdLoadFailed, so both answers end
            // the handle's hold on the load in the same order.
            timeoutHandle.release();
            resultCallback.set(new FetchResult(new CachedAd() {
                @Override
                public AdDisplay show(ShowParams showParams, ShowConfig showConfig, AdKey adKey) {
                    // show only queues interstitial.show() on mainExecutor and returns the display
                    // at once; whether the show worked arrives later through onAdDisplayed.
                    mainExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            interstitial.show();
                        }
                    });
                    return display;
                }

                @Override
                public void setShowListener(CachedAd.ShowListener showListener) {
                }
            }));
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial interstitial, String error) {
            traceCallback();
            timeoutHandle.release();
            // Every load failure is reported as UNKNOWN, with InMobi's error text as the message.
            resultCallback.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, error)));
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial interstitial) {
            traceCallback();
            display.displayResult.set(DisplayResult.SUCCESS);
        }

        @Override
        public void onAdClicked(InMobiInterstitial interstitial) {
            traceCallback();
            display.clickEvent.set(true);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial interstitial) {
            traceCallback();
            // Dismissal completes both closeEvent and finishEvent, since this listener has no
            // separate finish callback.
            display.closeEvent.set(true);
            display.finishEvent.set(true);
        }
    }
}
