/*
 * Connects the mediation layer to the Fyber SDK for interstitial, rewarded video and offer wall
 * ads, and for virtual currency queries. readConfig reads the credentials and builds three task
 * queues. onStart starts the SDK and, after a fixed delay, completes initFuture and startFuture.
 * fetchAd waits on initFuture before sending a request for the asked format. Each successful fetch
 * yields a CachedAd whose show method launches the ad and reports display, click, close and reward
 * through an AdDisplay. Interstitial and rewarded fetches hold a Deferred from their queue, which
 * is completed when the display ends or the fetch fails.
 */
package com.heyzap.sdk.vungle;

import android.content.Intent;
import android.os.Bundle;

import com.fyber.Fyber;
import com.fyber.ads.Ad;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAd;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.ads.interstitials.InterstitialAdListener;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.AdRequestCallback;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.user.User;
import com.heyzap.common.concurrency.Deferred;
import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.Futures;
import com.heyzap.common.concurrency.TaskQueue;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.sdk.ads.FyberOfferWallWrapperActivity;
import com.heyzap.sdk.ads.FyberRewardedWrapperActivity;
import com.heyzap.sdk.ads.OfferWall;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Call order matters: readConfig must run before onStart and fetchAd, since it supplies the
 * credentials passed to the SDK and creates the queues that fetchAd enqueues on.
 */
public class FyberAdapter extends NetworkAdapter {

    /**
     * Read from the "app_id" and "security_token" configuration keys in readConfig and handed to
     * Fyber.with in onStart.
     */
    private String appId;
    private String securityToken;

    /**
     * One queue per creative type. A Deferred taken from staticAdTask or incentivizedAdTask
     * travels with the fetched ad and is completed on no fill, request error, close or failed
     * show, so its queue entry stays open until one of those happens.
     */
    private TaskQueue staticAdTask;
    private TaskQueue incentivizedAdTask;
    /**
     * Every static and incentivized fetch also takes an entry here, which is tied to that fetch's
     * outer future.
     */
    private TaskQueue initTask;

    /**
     * Completed with null six seconds after onStart; fetchAd and requestVirtualCurrency both defer
     * their work until then.
     */
    private Future<Void> initFuture = Future.create();
    /**
     * Null until the first setGdprConsent call, which fills it once from the SDK version check and
     * reuses it on later calls.
     */
    private AtomicBoolean gdprSupported;

    @Override
    public final Boolean isOnClasspath() {
        // Reports true when the Fyber entry class can be loaded, so a build without the SDK
        // reports the adapter as absent.
        return Utils.classExists("com.fyber.Fyber");
    }

    @Override
    public final String getVersion() {
        return Fyber.RELEASE_VERSION_STRING;
    }

    @Override
    protected final Future<FetchResult> fetchAd(final FetchOptions request) {
        Logger.debug("FyberAdapter - fetch - " + request.creativeType);

        // Completed by whichever branch runs below; for static and incentivized fetches it is fed
        // from an inner fetchFuture through Futures.forward.
        final Future<FetchResult> future = Future.create();

        // Every creative type waits for initFuture, which is set only by the delay in onStart.
        // Fetches issued earlier are held, not failed.
        Futures.allOf(Collections.singletonList(initFuture), scheduler).addListener(new Runnable() {
            @Override
            public void run() {
                // STATIC, INCENTIVIZED and OFFERWALL each send an SDK request; any other creative
                // type fails at once with CONFIGURATION_ERROR.
                switch (request.creativeType) {
                    case STATIC:
                        // The listener runs on executor once the queue hands out this fetch's
                        // entry; a fresh Deferred is the fallback value if none is obtained, so
                        // the fetch still proceeds.
                        final Future<Deferred> staticFuture = staticAdTask.enqueue();
                        staticFuture.addListener(new Runnable() {
                            @Override
                            public void run() {
                                // Takes an initTask entry and uses completeWhenDone so that entry
                                // finishes when the outer future completes, whether with an ad or
                                // with a failure.
                                Futures.getOrDefault(initTask.enqueue(), new Deferred()).completeWhenDone(future, scheduler);
                                final Deferred fetchTask = Futures.getOrDefault(staticFuture, new Deferred());

                                // Filled by InterstitialFetchCallback, with an
                                // InterstitialAdWrapper on success or a FetchFailure otherwise.
                                final Future<FetchResult> fetchFuture = Future.create();

                                // The fetch result is delivered through the callback set with withCallback
                                InterstitialRequester requester = InterstitialRequester.create(new RequestCallback() {
                                    @Override
                                    public void onAdAvailable(Intent intent) {
                                    }

                                    @Override
                                    public void onAdNotAvailable(AdFormat adFormat) {
                                    }

                                    @Override
                                    public void onRequestError(RequestError requestError) {
                                    }
                                });
                                requester.withCallback(new InterstitialFetchCallback(fetchTask, fetchFuture));
                                requester.request(contextRef.activity);

                                Futures.forward(fetchFuture, future, scheduler);
                            }
                        }, executor);
                        break;
                    case INCENTIVIZED:
                        final Future<Deferred> incentivizedFuture = incentivizedAdTask.enqueue();
                        incentivizedFuture.addListener(new Runnable() {
                            @Override
                            public void run() {
                                // Mirrors the static branch: the initTask entry closes with the
                                // outer future, and fetchTask is passed on to the IncentivizedAd
                                // on success.
                                Futures.getOrDefault(initTask.enqueue(), new Deferred()).completeWhenDone(future, scheduler);
                                final Deferred fetchTask = Futures.getOrDefault(incentivizedFuture, new Deferred());

                                final Future<FetchResult> fetchFuture = Future.create();
                                RewardedVideoRequester.create(new RequestCallback() {
                                    @Override
                                    public void onAdAvailable(Intent intent) {
                                        Logger.debug(getClass() + " onAdAvailable");
                                        // On success fetchTask is not completed here; the
                                        // IncentivizedAd owns it and completes it on hide or
                                        // failed show.
                                        fetchFuture.set(new FetchResult(new IncentivizedAd(fetchTask, intent)));
                                    }

                                    @Override
                                    public void onAdNotAvailable(AdFormat adFormat) {
                                        // No fill and request errors end the fetch with no ad to
                                        // hold the entry, so fetchTask is completed right after
                                        // the failure is set.
                                        fetchFuture.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "no fill")));

                                        Logger.debug(getClass() + "onAdNotAvailable - " + adFormat);
                                        fetchTask.complete();
                                    }

                                    @Override
                                    public void onRequestError(RequestError requestError) {
                                        // The SDK's error description becomes the failure message,
                                        // with reason INTERNAL.
                                        fetchFuture.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));

                                        Logger.debug(getClass() + "onRequestError - " + requestError.getDescription());
                                        fetchTask.complete();
                                    }
                                }).request(contextRef.activity);

                                Futures.forward(fetchFuture, future, scheduler);
                            }
                        }, executor);
                        break;

                    case OFFERWALL:
                        Logger.debug("FyberAdapter - fetchOfferWall");
                        // Offer wall fetches bypass the task queues; this Deferred is completed
                        // only when a shown offer wall hides or fails to show.
                        final Deferred offerWallTask = new Deferred();
                        final Future<FetchResult> offerWallFuture = Future.create();

                        RequestCallback callback = new RequestCallback() {
                            @Override
                            public void onAdAvailable(Intent intent) {
                                // OfferWallCachedAd rebuilds the SDK intent so the offer wall
                                // opens inside the wrapper activity.
                                offerWallFuture.set(new FetchResult(new OfferWallCachedAd(intent, offerWallTask)));
                            }

                            @Override
                            public void onAdNotAvailable(AdFormat adFormat) {
                                offerWallFuture.set(new FetchResult(
                                        new FetchFailure(Constants.FetchFailureReason.NO_FILL, "no offer wall ad to offer")));
                            }

                            @Override
                            public void onRequestError(RequestError requestError) {
                                offerWallFuture.set(new FetchResult(
                                        new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));
                            }
                        };

                        OfferWallRequester.create(callback).request(contextRef.activity);

                        Futures.forward(offerWallFuture, future, scheduler);
                        break;
                    default:
                        future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "not supported")));
                        break;
                }
            }
        }, executor);

        return future;
    }

    @Override
    public final void readConfig() {
        appId = configuration.getValue("app_id");
        securityToken = configuration.getValue("security_token");
        // The queues are created here, so a fetch made before readConfig would find them null.
        staticAdTask = new TaskQueue(scheduler);
        incentivizedAdTask = new TaskQueue(scheduler);
        initTask = new TaskQueue(scheduler);
    }

    @Override
    protected final void onStart() {
        // Both user notification flags are switched off on the started SDK; completion and reward
        // reach the caller through each ad's AdDisplay instead.
        Fyber.with(appId, contextRef.activity).withSecurityToken(securityToken).start()
                .notifyUserOnCompletion(false)
                .notifyUserOnReward(false);

        // The SDK is treated as ready after a fixed 6 second delay.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // initFuture is set first to release held fetches and currency requests, then
                // startFuture reports the adapter as STARTED.
                initFuture.set(null);
                startFuture.set(AdapterState.STARTED);
            }
        }, 6, TimeUnit.SECONDS);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        // getEnabledAdUnits returns this same set, so every supported unit is also enabled.
        return EnumSet.of(Constants.AdUnit.INTERSTITIAL, Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.OFFERWALL);
    }

    @Override
    public final EnumSet<Constants.AdUnit> getEnabledAdUnits() {
        return getSupportedAdUnits();
    }


    @Override
    public final boolean isCachingSupported() {
        return false;
    }

    @Override
    public final EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // Maps each creative type to the one ad unit its fetch produces; for example, STATIC gives
        // INTERSTITIAL. Any other type gives an empty set, in line with the CONFIGURATION_ERROR
        // that fetchAd returns for it.
        switch (creativeType) {
            case STATIC:
                return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            case INCENTIVIZED:
                return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            case OFFERWALL:
                return EnumSet.of(Constants.AdUnit.OFFERWALL);
        }

        return EnumSet.noneOf(Constants.AdUnit.class);
    }

    /**
     * Rewarded video shown through FyberRewardedWrapperActivity, which calls back into this object
     * as its StatusListener; display, close, failure and reward outcome all land on impression.
     */
    public final class IncentivizedAd implements CachedAd, FyberRewardedWrapperActivity.StatusListener {
        final Intent launchIntent;
        private final Deferred showTask;

        /**
         * Created once per ad and returned by every show call, so repeated shows of one ad share
         * the same result futures.
         */
        final AdDisplay impression = new AdDisplay(new MediationAdImpressionData(Constants.AdUnit.INCENTIVIZED));

        IncentivizedAd(Deferred showTask, Intent intent) {
            this.showTask = showTask;

            // Extras from the SDK's intent are copied onto an intent aimed at the wrapper
            // activity; if the SDK intent has no extras, the launch intent carries none either.
            Intent launchIntent = new Intent(FyberAdapter.this.contextRef.activity, FyberRewardedWrapperActivity.class);
            Bundle extras = intent.getExtras();
            if(extras != null) {
                launchIntent.putExtras(extras);
            }

            this.launchIntent = launchIntent;
        }

        @Override
        public final AdDisplay show(ShowParams params, ShowConfig showConfig, AdKey adKey) {
            // The status listener sits in a static slot on the wrapper activity, so it must be set
            // before the activity starts, and showing another ad later replaces it.
            FyberRewardedWrapperActivity.setStatusListener(this);

            FyberAdapter.this.contextRef.activity.startActivity(this.launchIntent);

            return impression;
        }

        @Override
        public final void onShow() {
            // A DisplayResult with no arguments marks a successful display, while onFailedToShow
            // sets one with a message and a reason.
            impression.displayResult.set(new DisplayResult());
        }

        @Override
        public final void onHide() {
            impression.closeEvent.set(true);
            // Closing releases the incentivized queue entry taken at fetch time.
            showTask.complete();
        }

        @Override
        public final void onFailedToShow() {
            impression.displayResult.set(new DisplayResult("show failed", Constants.FetchFailureReason.INTERNAL));
            // A failed show also completes showTask, so the queue is not held by an ad that never
            // appeared.
            showTask.complete();
        }

        @Override
        public final void onComplete() {
            // Reward is reported separately from close. A hide with neither onComplete nor
            // onIncomplete leaves incentiveResult unset.
            impression.incentiveResult.set(true);
        }

        @Override
        public final void onIncomplete() {
            // Marks the reward as not earned; onComplete sets true on the same future.
            impression.incentiveResult.set(false);
        }

        /**
         * Show events reach the caller through the returned AdDisplay, so no separate listener is
         * kept.
         */
        @Override
        public final void setShowListener(ShowListener showListener) {

        }
    }

    /**
     * Interstitial from the SDK: show registers this object as the ad's listener and starts it on
     * the caller's activity. SDK events then fill impression and release the static queue entry.
     */
    public final class InterstitialAdWrapper implements InterstitialAdListener, CachedAd {
        private final Deferred showTask;

        final InterstitialAd interstitialAd;
        /**
         * Set true by onAdShown; onAdError reads it to tell a failure before display from one
         * during display.
         */
        public boolean shown = false;
        final AdDisplay impression = new AdDisplay(new MediationAdImpressionData(Constants.AdUnit.INTERSTITIAL));

        InterstitialAdWrapper(InterstitialAd ad, Deferred showTask) {
            this.interstitialAd = ad;
            this.showTask = showTask;
        }

        @Override
        public final AdDisplay show(ShowParams params, ShowConfig showConfig, AdKey adKey) {
            interstitialAd.withListener(this).start(params.activity);

            return impression;
        }

        @Override
        public final void setShowListener(ShowListener showListener) {

        }

        @Override
        public final void onAdError(InterstitialAd interstitialAd, String errorMessage) {
            // Example: an error before onAdShown sets a failed DisplayResult with reason INTERNAL,
            // while the same error after onAdShown is reported as a close, because displayResult
            // already holds the success.
            if (shown) {
                impression.closeEvent.set(true);
            } else {
                impression.displayResult.set(new DisplayResult(errorMessage,Constants.FetchFailureReason.INTERNAL));
            }
            // In both cases the static queue entry is released.
            showTask.complete();
        }

        @Override
        public final void onAdClosed(InterstitialAd interstitialAd, InterstitialAdCloseReason reason) {
            impression.closeEvent.set(true);
            showTask.complete();
        }

        @Override
        public final void onAdShown(InterstitialAd interstitialAd) {
            shown = true;
            impression.displayResult.set(new DisplayResult());
        }

        @Override
        public final void onAdClicked(InterstitialAd interstitialAd) {
            impression.clickEvent.set(true);
        }
    }

    /**
     * Receives the static fetch outcome from InterstitialRequester and turns it into a FetchResult
     * on fetchFuture.
     */
    private final class InterstitialFetchCallback implements AdRequestCallback {
        private final Deferred fetchTask;
        private Future<FetchResult> fetchFuture;

        InterstitialFetchCallback(Deferred fetchTask, Future<FetchResult> fetchFuture) {
            this.fetchTask = fetchTask;
            this.fetchFuture = fetchFuture;
        }

        @Override
        public void onAdAvailable(Ad ad) {
            Logger.debug(getClass() + " onAdAvailable");
            // The Ad is cast to InterstitialAd, and the wrapper takes over fetchTask, completing
            // it when the display ends.
            fetchFuture.set(new FetchResult(new InterstitialAdWrapper((InterstitialAd) ad, fetchTask)));
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            fetchFuture.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "no fill")));

            Logger.debug(getClass() + "onAdNotAvailable - " + adFormat);
            // No ad will hold fetchTask after a no fill or a request error, so it is completed at
            // once, as it is in onRequestError.
            fetchTask.complete();
        }

        @Override
        public void onRequestError(RequestError requestError) {
            fetchFuture.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.INTERNAL, requestError.getDescription())));

            Logger.debug(getClass() + "onRequestError - " + requestError.getDescription());
            fetchTask.complete();
        }
    }


    /**
     * Offer wall launched through FyberOfferWallWrapperActivity with the SDK's extras; close and
     * failure complete showTask.
     */
    public final class OfferWallCachedAd implements CachedAd {
        private final Intent offerWallIntent;
        final Deferred showTask;
        /**
         * Built with null impression data, unlike the rewarded and interstitial ads.
         */
        final AdDisplay impression = new AdDisplay(null);

        OfferWallCachedAd(Intent offerWallIntent, Deferred showTask) {
            Intent launchIntent = new Intent(FyberAdapter.this.contextRef.activity, FyberOfferWallWrapperActivity.class);
            Bundle extras = offerWallIntent.getExtras();
            if(extras != null) {
                launchIntent.putExtras(extras);
            }

            this.offerWallIntent = launchIntent;
            this.showTask = showTask;
        }

        @Override
        public final AdDisplay show(final ShowParams params, ShowConfig showConfig, AdKey adKey) {
            Logger.debug("FyberOfferWallCachedAd - show");

            // Set on the wrapper activity class before launch, as for rewarded video, so the most
            // recent show receives the activity's callbacks.
            FyberOfferWallWrapperActivity.setStatusListener(new FyberOfferWallWrapperActivity.StatusListener() {
                @Override
                public void onShow() {
                    impression.displayResult.set(new DisplayResult());
                }

                @Override
                public void onHide() {
                    OfferWallCachedAd.this.impression.closeEvent.set(true);
                    OfferWallCachedAd.this.showTask.complete();
                }

                @Override
                public void onFailedToShow() {
                    // A failed show reports reason UNKNOWN and, like a hide, completes showTask.
                    OfferWallCachedAd.this.impression.displayResult.set(new DisplayResult("failed to show", Constants.FetchFailureReason.UNKNOWN));
                    OfferWallCachedAd.this.showTask.complete();
                }
            });

            OfferWall.OfferWallOptions options = params.offerWallOptions;
            Logger.debug("FyberOfferWallCachedAd - show - offerWallOptions: " + options);

            // When offerWallOptions is present, its closeOnRedirect flag is written into the
            // stored launch intent; without options the intent keeps the extras it already has.
            if(options != null) {
                this.offerWallIntent.putExtra("EXTRA_SHOULD_CLOSE_ON_REDIRECT_KEY", options.closeOnRedirect);
            }

            // Launched from the activity in params, whereas IncentivizedAd launches from the
            // adapter's context activity.
            params.activity.startActivity(offerWallIntent);

            return impression;
        }

        @Override
        public final void setShowListener(ShowListener showListener) {
        }
    }

    /**
     * Waits for initFuture, then sends a currency request whose results arrive through
     * VirtualCurrencyCallbackWrapper; a call made before initialization is held until then.
     */
    public final void requestVirtualCurrency(final OfferWall.VirtualCurrencyCallback callback,
                                       final String currencyId) {
        initFuture.addListener(new Runnable() {
            @Override
            public void run() {
                VirtualCurrencyRequester requester =
                        VirtualCurrencyRequester.create(new VirtualCurrencyCallbackWrapper(callback));
                // A null currencyId sends the request without forCurrencyId.
                if(currencyId != null) {
                    requester = requester.forCurrencyId(currencyId);
                }

                requester.request(contextRef.activity);
            }
        }, scheduler);
    }

    /**
     * Converts SDK currency callbacks into the OfferWall response types and passes them to the
     * caller's callback.
     */
    private static final class VirtualCurrencyCallbackWrapper implements VirtualCurrencyCallback {
        private final OfferWall.VirtualCurrencyCallback callback;

        private VirtualCurrencyCallbackWrapper(OfferWall.VirtualCurrencyCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onError(VirtualCurrencyErrorResponse errorResponse) {
            OfferWall.VirtualCurrencyErrorResponse.ErrorType errorCode;
            // Three SDK error kinds map to the OfferWall types of the same name, and every other
            // kind becomes ERROR_OTHER; for example, SERVER_RETURNED_ERROR stays
            // SERVER_RETURNED_ERROR.
            switch(errorResponse.getError()) {
                case ERROR_INVALID_RESPONSE:
                    errorCode = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE;
                    break;
                case ERROR_INVALID_RESPONSE_SIGNATURE:
                    errorCode = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_INVALID_RESPONSE_SIGNATURE;
                    break;
                case SERVER_RETURNED_ERROR:
                    errorCode = OfferWall.VirtualCurrencyErrorResponse.ErrorType.SERVER_RETURNED_ERROR;
                    break;
                default:
                    errorCode = OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_OTHER;
            }

            OfferWall.VirtualCurrencyErrorResponse response = new OfferWall.VirtualCurrencyErrorResponse(
                    errorCode,
                    errorResponse.getErrorCode(),
                    errorResponse.getErrorMessage()
            );

            callback.onError(response);
        }

        @Override
        public final void onSuccess(VirtualCurrencyResponse successResponse) {
            // Copies the transaction id, currency id, currency name and coin delta field for
            // field.
            OfferWall.VirtualCurrencyResponse vcResponse = new OfferWall.VirtualCurrencyResponse(
                    successResponse.getLatestTransactionId(),
                    successResponse.getCurrencyId(),
                    successResponse.getCurrencyName(),
                    successResponse.getDeltaOfCoins()
            );

            callback.onSuccess(vcResponse);
        }

        @Override
        public final void onRequestError(RequestError requestError) {
            // Request-level errors become ERROR_BAD_REQUEST, with the RequestError's toString as
            // the error code and its description as the message.
            callback.onError(
                    new OfferWall.VirtualCurrencyErrorResponse(OfferWall.VirtualCurrencyErrorResponse.ErrorType.ERROR_BAD_REQUEST,
                            requestError.toString(),
                            requestError.getDescription()
                    )
            );
        }
    }

    @Override
    public final List<String> getRequiredPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    }

    @Override
    public final List<String> getRequiredActivities() {
        // Lists the SDK's interstitial activity by its class name.
        return Arrays.asList("com.fyber.ads.interstitials.InterstitialActivity");
    }

    @Override
    public final void setGdprConsent(int consent) {
        Logger.debug(String.format(Locale.ENGLISH, "Fyber SDK v%s called with gdprConsent = %s", Fyber.RELEASE_VERSION_STRING, consent));
        // The version check runs on the first call only, and later calls reuse the stored result;
        // an SDK version of 8.21.0 or later enables forwarding.
        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);
            gdprSupported.set(Utils.isVersionAtLeast(Fyber.RELEASE_VERSION_STRING, "8.21.0"));
        }

        if (gdprSupported.get()) {
            // A value of -1 is never forwarded; 1 is passed as consent true and any other value as
            // false, so 0 gives false.
            if (consent != -1) {
                User.setGdprConsent(consent == 1, contextRef.activity);
            }
        } else {
            // Older SDKs log this warning on every call, and no consent is passed to the SDK.
            Logger.warn(String.format(Locale.ENGLISH, "This version of Fyber SDK - v%s - is not supporting GDPR yet.\nPlease update to 8.21.+", Fyber.RELEASE_VERSION_STRING));
        }
    }

    @Override
    public final String getName() {
        // Human-readable name; getNetworkName returns the lowercase key form of the same network.
        return "Fyber Exchange";
    }

    @Override
    public final String getNetworkName() {
        return "fyber_exchange";
    }
}
