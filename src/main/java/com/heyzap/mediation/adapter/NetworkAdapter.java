/*
 * Base for a single ad network integration, and init must run first. init supplies the context,
 * configuration, executors and availability notifier, and starts tracking whether startup failed.
 * start then runs readConfig and onStart once. fetch keeps each successful ad in a cache keyed by
 * creative type and wakes any awaitAvailability callers waiting for that type. The ad stays cached
 * until consume removes it and reports the change, and the adapter's own monitor guards the cache
 * and the waiter lists.
 */
package com.heyzap.mediation.adapter;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.config.AdapterConfiguration;
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.show.ShowParams;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One ad network. The registry hands it its context, configuration and executors, then starts it;
 * fetched ads are kept by creative type until they are consumed.
 */
public abstract class NetworkAdapter {
    public ActivityHolder contextRef;
    public AdapterConfiguration configuration;
    /** Runs on the main thread. */
    public ExecutorService mainExecutor;
    public ScheduledExecutorService executor;
    public ScheduledExecutorService scheduler;
    /**
     * start fails it on a configuration error; nothing else in this class completes it.
     */
    protected final Future<AdapterState> startFuture = Future.create();
    protected final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Set by the listener that init adds, which runs on the executor, so canStart can still see
     * false for a short time after startFuture has failed.
     */
    private volatile boolean startFailed = false;
    private AvailabilityNotifier availabilityNotifier;
    /**
     * Holds one ad per creative type; a later successful fetch of the same type replaces the
     * earlier ad.
     */
    private final Map<Constants.CreativeType, CachedAd> cachedAds = new EnumMap<Constants.CreativeType, CachedAd>(Constants.CreativeType.class);
    /**
     * Parallel to the list below: the waiter at index i waits for the creative type at index i,
     * and the two lists are always changed together.
     */
    private final List<Future<FetchResult>> availabilityWaiters = new ArrayList<Future<FetchResult>>();
    private final List<Constants.CreativeType> availabilityWaiterTypes = new ArrayList<Constants.CreativeType>();

    public abstract Boolean isOnClasspath();

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getNetworkName();

    public abstract EnumSet<Constants.AdUnit> getSupportedAdUnits();

    public abstract EnumSet<Constants.AdUnit> getEnabledAdUnits();

    public abstract EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType);

    protected abstract void onStart() throws ConfigurationException;

    protected abstract Future<FetchResult> fetchAd(FetchOptions fetchOptions);

    public abstract List<String> getRequiredPermissions();

    public abstract List<String> getRequiredActivities();

    protected void readConfig() throws ConfigurationException {
    }

    public void setGdprConsent(int status) {
    }

    public boolean isSandbox() {
        return false;
    }

    public boolean isInternal() {
        return false;
    }

    protected boolean requiresActivity() {
        return false;
    }

    public void onRequestTimeout(int timeout) {
    }

    protected void onStop() {
    }

    protected boolean isCachingSupported() {
        return true;
    }

    /** Logs the method that called it, for network callbacks. */
    protected static void traceCallback() {
        // Reads a fixed depth of the current thread's stack to find the method that called this
        // one, so it must be called directly from the callback it names.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        Logger.debug("callback " + caller.getClassName() + "." + caller.getMethodName());
    }

    public final void init(ActivityHolder contextRef, AdapterConfiguration configuration, ExecutorService mainExecutor,
            ScheduledExecutorService executor, ScheduledExecutorService scheduler, AvailabilityNotifier availabilityNotifier) {
        this.contextRef = contextRef;
        this.configuration = configuration;
        this.mainExecutor = mainExecutor;
        this.executor = executor;
        this.scheduler = scheduler;
        this.availabilityNotifier = availabilityNotifier;
        startFuture.addListener(new Future.Listener<AdapterState>() {
            @Override
            public void onComplete(AdapterState result, Throwable error) {
                startFailed = error != null;
            }
        }, executor);
    }

    /** Reads the configuration and starts the network once; a configuration error fails startFuture. */
    public final Future<AdapterState> start() {
        // compareAndSet lets only the first caller run readConfig and onStart, even when calls
        // race; later calls just get the same future. started stays true if either method throws,
        // so a failed start is not run again.
        if (started.compareAndSet(false, true)) {
            try {
                readConfig();
                onStart();
            } catch (ConfigurationException e) {
                Logger.error(getName() + " could not start", e);
                startFuture.setException(e);
            }
        }
        return startFuture;
    }

    public final boolean isStarted() {
        return started.get();
    }

    /** Whether an ad of the key's ad unit, in one of its creative types, can come from this network. */
    public final boolean supports(AdKey key) {
        // Needs the network on the classpath and the ad unit enabled, then any one of the key's
        // creative types that maps to that ad unit. For an INTERSTITIAL key with {STATIC, VIDEO},
        // a VIDEO type that maps to INTERSTITIAL is enough. A key with no creative types is never
        // supported.
        if (!isOnClasspath() || !getEnabledAdUnits().contains(key.adUnit)) {
            return false;
        }
        for (Constants.CreativeType creativeType : key.creativeTypes) {
            if (getAdUnitsForCreativeType(creativeType).contains(key.adUnit)) {
                return true;
            }
        }
        return false;
    }

    public final boolean canStart(AdKey key) {
        return !startFailed && supports(key);
    }

    /** Fetches an ad; a successful one is kept until it is consumed. */
    public final Future<FetchResult> fetch(final FetchOptions fetchOptions) {
        final Future<FetchResult> result = Future.create();
        fetchAd(fetchOptions).addListener(new Future.Listener<FetchResult>() {
            @Override
            public void onComplete(FetchResult fetchResult, Throwable error) {
                // Caches before completing the caller's future, so a listener on that future
                // already sees hasFill true. The ad is cached even when no one reads the returned
                // future, which addFetchOptions relies on.
                if (fetchResult != null && fetchResult.success) {
                    cache(fetchOptions.creativeType, fetchResult.ad);
                }
                // A failure of fetchAd is passed on as is; a result without error, including a
                // no-fill result, completes normally.
                if (error != null) {
                    result.setException(error);
                } else {
                    result.set(fetchResult);
                }
            }
        }, executor);
        return result;
    }

    /** Fetches now so that the ad is cached, as for a banner. */
    protected final void addFetchOptions(FetchOptions fetchOptions) {
        fetch(fetchOptions);
    }

    public final synchronized boolean hasFill(FetchOptions fetchOptions) {
        return cachedAds.containsKey(fetchOptions.creativeType);
    }

    /** Completes once an ad of the creative type is cached. */
    public final synchronized Future<FetchResult> awaitAvailability(FetchOptions fetchOptions) {
        Future<FetchResult> future = Future.create();
        CachedAd ad = cachedAds.get(fetchOptions.creativeType);
        // Completes at once when an ad of that type is already cached. Otherwise the future waits,
        // with no timeout of its own, and only cache completes it here.
        if (ad != null) {
            future.set(new FetchResult(ad));
        } else {
            availabilityWaiters.add(future);
            availabilityWaiterTypes.add(fetchOptions.creativeType);
        }
        return future;
    }

    private synchronized void cache(Constants.CreativeType creativeType, CachedAd ad) {
        cachedAds.put(creativeType, ad);
        // Walks backward so that removing index i does not shift the entries still to be checked.
        // Every waiter for this type gets the same ad, and their listeners are dispatched while
        // the adapter's lock is held.
        for (int i = availabilityWaiters.size() - 1; i >= 0; i--) {
            if (availabilityWaiterTypes.get(i) == creativeType) {
                availabilityWaiterTypes.remove(i);
                availabilityWaiters.remove(i).set(new FetchResult(ad));
            }
        }
    }

    public final synchronized CachedAd getCachedAd(AdKey key) {
        // EnumSet iterates in declaration order, so when both STATIC and VIDEO ads are cached, an
        // interstitial key gets the STATIC ad; the result is null when none of the key's types is
        // cached.
        for (Constants.CreativeType creativeType : key.creativeTypes) {
            CachedAd ad = cachedAds.get(creativeType);
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    /** Drops the ad from the cache and reports that this network's availability changed. */
    public final void consume(CachedAd ad) {
        List<Constants.CreativeType> changed = new ArrayList<Constants.CreativeType>();
        synchronized (this) {
            for (Constants.CreativeType creativeType : Constants.CreativeType.values()) {
                // Matches by identity and removes every type the same ad is cached under; an ad
                // that is not cached changes nothing and sends no notice.
                if (cachedAds.get(creativeType) == ad) {
                    cachedAds.remove(creativeType);
                    changed.add(creativeType);
                }
            }
        }
        // Notifies after leaving the lock, once for each creative type removed, so the notifier
        // can call back into this adapter.
        for (Constants.CreativeType creativeType : changed) {
            availabilityNotifier.onAvailabilityChanged(null, getNetworkName(), creativeType);
        }
    }

    /** The outcome of a fetch: an ad, or why there is none. */
    public static final class FetchResult {
        public static final FetchResult NO_FILL = new FetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No fill"));

        /**
         * success is true only through the ad constructor, which leaves failure null; the failure
         * constructor leaves ad null.
         */
        public final boolean success;
        public final CachedAd ad;
        public final FetchFailure failure;

        public FetchResult(CachedAd ad) {
            this.success = true;
            this.ad = ad;
            this.failure = null;
        }

        public FetchResult(FetchFailure failure) {
            this.success = false;
            this.ad = null;
            this.failure = failure;
        }

        @Override
        public String toString() {
            return success ? "FetchResult(success)" : "FetchResult(" + failure + ")";
        }
    }

    /** A fetched ad that can be shown. */
    public interface CachedAd {
        AdDisplay show(ShowParams showParams, ShowConfig showConfig, AdKey adKey);

        void setShowListener(ShowListener showListener);

        interface ShowListener {
        }
    }
}
