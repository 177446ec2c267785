/*
 * Runs one ad fetch request through its mediation waterfall and settles it into a single Result.
 * advance() drives it. On its first call it hooks ExchangeFetchTrigger onto exchangeFuture and
 * arms a timeout, then loads the waterfall if it is absent, starts PMN adapters once, and starts
 * no further network while currentLoad is above zero. exchangeFuture completes either with the
 * first entry found to have fill, or with null when nothing is left to start or wait for.
 * resultFuture carries the final outcome, set by PMN fills here and by ExchangeFetchCallback,
 * which also reads the package-visible request, log, sessionProvider and adapterRegistry.
 */
package com.heyzap.mediation.auction;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.FutureFactory;
import com.heyzap.common.concurrency.TimeoutFutures;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.SetUtils;
import com.heyzap.internal.ValueProvider;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.agent.AgentFactory;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.config.MediationConfig;
import com.heyzap.mediation.config.waterfall.WaterfallEntry;
import com.heyzap.mediation.pmn.PMNAdapter;
import com.heyzap.mediation.pmn.PMNInfo;
import com.heyzap.sdk.ads.PMNAd;
import com.heyzap.sdk.exchange.adapter.ExchangeAdapter;
import com.heyzap.sdk.session.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AuctionAgent {
	final FetchRequest request;

	final LastLookFetchDispatch.FetchCallback timeouts;

    private final AgentFactory adPolicy;
    final ValueProvider<Session> sessionProvider;
    final AvailabilityNotifier adapterRegistry;
    private final MediationConfig waterfallFetcher;
    private final FutureFactory.FutureFactoryOptions taskFactory;
    final ScheduledExecutorService executor;
    public final Future<FetchRequest> waterfallFuture = Future.create();
    private final Future<Result> exchangeFuture = Future.create();
    public final Future<Result> resultFuture = Future.create();
    /**
     * Sum of the load of adapters started and not yet finished; advance() starts nothing while it
     * is above zero, and startAdapter's callback lowers it before calling advance() again.
     */
    int currentLoad = 0;
    /**
     * Waterfall position reached by findNextToStart; entries below it have already been offered
     * for a start and are afterwards only checked for synchronous fill.
     */
    private int nextIndex = 0;

    public boolean retired = false;
    /**
     * Entries the agent counts on for fill, deduplicated by network and creative type; when a
     * missing or failed result arrives and this list is empty, the agent retires.
     */
    public List<WaterfallEntry> relyingOn = new ArrayList<WaterfallEntry>();
    /**
     * Entries whose start ended without usable fill, appended on every such failure and queried
     * through isFailed.
     */
    List<WaterfallEntry> failedAds = new ArrayList<WaterfallEntry>();

    /**
     * PMN adapters recorded by startPmnNetworks; findNextToStart skips their entries, and fillPmn
     * starts them instead.
     */
    List<PMNAdapter> pmnAdapters = new ArrayList<PMNAdapter>();
    private boolean pmnStarted = false;

    /**
     * Guards the one-time arming of the exchange trigger and its timeout, however many times
     * advance() is called.
     */
    private AtomicBoolean exchangeTriggered = new AtomicBoolean(false);

    final AgentLog log;

    AuctionAgent(final FetchRequest request, AgentFactory adPolicy, ValueProvider<Session> sessionProvider, AvailabilityNotifier adapterRegistry, MediationConfig waterfallFetcher, FutureFactory.FutureFactoryOptions taskFactory, LastLookFetchDispatch.FetchCallback timeouts, ScheduledExecutorService executor) {
		this.request = request;
        this.adPolicy = adPolicy;
        this.sessionProvider = sessionProvider;
        this.adapterRegistry = adapterRegistry;
        this.waterfallFetcher = waterfallFetcher;
        this.taskFactory = taskFactory;
        this.executor = executor;
		this.timeouts = timeouts;
        // The log and the request are both linked back to this agent, so code holding either one
        // can reach it.
        this.log = new AgentLog(request.key);
        this.log.agent = this;
		request.agent = this;
		log.trace("new agent created " + request.key);

        // A missing or failed result retires the agent only when no waterfall entry is still
        // relied on; a successful result leaves it running.
        this.resultFuture.addListener(new Future.Listener<Result>() {
            @Override
            public void onComplete(Result result, Throwable error) {
                if (result == null || !result.isSuccess()) {
                    if (relyingOn.isEmpty()) {
                        // Nothing left to rely on, so this agent is done.
                        retire();
                    }
                }
            }
        }, executor);
	}

	/**
	 * Moves the auction one step and can be called repeatedly, since each stage returns early once
	 * done. The exchange trigger is armed before the waterfall check, so its timeout is running
	 * even while the waterfall is still loading.
	 */
	public final void advance() {

        log.trace("go");

		// Once exchangeFuture is done the waterfall phase is over and no more networks are
		// started.
		if (exchangeFuture.isDone()) {
			if (!resultFuture.isDone()) {
                log.trace("the auction already started, not proceeding with the next fetch...");
			}
			return;
		}

		if (exchangeTriggered.compareAndSet(false, true)) {
            exchangeFuture.addListener(new ExchangeFetchTrigger(this, AuctionAgent.this), executor);
            log.trace("prepareExchangeFetchTrigger - setting timeout for " + request.timeoutSeconds() + " seconds");
            TimeoutFutures.future(exchangeFuture, executor, request.timeoutSeconds(), TimeUnit.SECONDS);
        }

		// Without a waterfall no entry can be chosen; WaterfallFetchListener receives the fetched
		// waterfall.
		if (request.waterfall == null) {
            log.trace("go - fetching waterfall");
            waterfallFetcher.fetchWaterfall().addListener(new WaterfallFetchListener(this), executor);

            return;
        } else {
            log.trace("go - waterfall available");
        }

        if (retired) {
            log.trace("go - agent retired, returning");
            return;
        }

        if (currentLoad > 0) {
            log.trace("go - already at max load of 1 - wait");
            return;
        }

        // now comes from the session key with the second argument true, with video possibly
        // removed; later is fetched with false and is what PMN networks are matched against.
        AdKey now = currentState();
        AdKey later = laterState();
		
		// PMN adapters are started once per agent, before the first network start.
		if (!pmnStarted) {
			startPmnNetworks(later);
		    pmnStarted = true;
        }
            
        // Find the next network to start
        log.trace("go - finding next to start");
        AuctionAgent.Candidate nextCandidate = findNextToStart(now, later);

        if (nextCandidate != null) {
            log.trace("go - starting next: " + nextCandidate.ad.network + ", " + nextCandidate.ad.creativeType);
            startAdapter(nextCandidate, null);
            return;
        } else if (currentLoad == 0) {
            // No next to start, and no current. Go straight to exchange.
            log.trace("No more networks to start, and no more networks to wait for. Issue exchange request immediately");
            exchangeFuture.set(null);
        } else {
            log.trace("go - already at max load of 1 - wait");
        }
    }
	
	/**
	 * Starts each PMN adapter whose entry's creative type is allowed in the later state and which
	 * reports PMN info for creativeTypeFor(later). Adapters are recorded without duplicates and
	 * started only if not already started, so a network listed under several creative types starts
	 * once.
	 */
	private void startPmnNetworks(AdKey later) {
		int networkCount = request.waterfall.entries.size();
		for (int networkIndex = 0; networkIndex < networkCount; networkIndex++) {
            WaterfallEntry ad = request.waterfall.entries.get(networkIndex);
            if (later.creativeTypes.contains(ad.creativeType)) {
            	NetworkAdapter adapter = adapterRegistry.getAdapter(ad.network);
                if (adapter instanceof PMNAdapter) {
                    log.trace("startPMNNetworksIfNeeded found a PMN network adapter: " + ad.network + "[" + ad.creativeType + "]");
                    PMNAdapter pmnAdapter = (PMNAdapter) adapter;
                    PMNInfo pmnInfo = pmnAdapter.getInfo(creativeTypeFor(later));
                    if (pmnInfo != null) {
                        log.trace("startPMNNetworksIfNeeded found PMN info: " + pmnInfo + " for creative/network: " + ad.network + "[" + ad.creativeType + "]");
                        log.trace("startPMNNetworksIfNeeded starting PMN adapter: " + ad.network);
                        if (!pmnAdapters.contains(pmnAdapter)) {
                        	pmnAdapters.add(pmnAdapter);
                        }
                        if (!adapter.isStarted()) {
                        	pmnAdapter.start();
                        }
                    } else {
                        log.trace("no PMN info for creative/network: " + ad.network + "[" +  creativeTypeFor(later) + "]");
                    }
                }
            }

        }
	}

	/**
	 * Starts the adapter for the first waterfall entry whose network equals pmnId and whose
	 * creative type matches, using pmn-flagged options. Returns true once that start is issued,
	 * and false if no entry matches or the registry has no adapter for the network.
	 */
	final boolean fillPmn(final PMNAd pmnAd, final Constants.CreativeType creativeType, final String fillValue) {
        String network = pmnAd.pmnId;
        NetworkAdapter adapter = adapterRegistry.getAdapter(network);

        int networkCount = request.waterfall.entries.size();
        for (int i=0;i<networkCount;i++) {
            WaterfallEntry ad = request.waterfall.entries.get(i);
            if (!(network.equals(ad.network) && creativeType == ad.creativeType && adapter != null)) {
                continue;
            }

            FetchOptions.Builder builder = FetchOptions.builder(adapter.getNetworkName(), creativeType, ad.getAuctionType());
            builder.pmn = true;
            FetchOptions o = builder.build();
            // fillOnSuccess is true, so a successful PMN fill also goes through
            // onFoundAvailableNow, which does nothing once exchangeFuture is done.
            Candidate candidate = new Candidate(adapter, ad, o, true);
            // The listener sets resultFuture to a success or no-fill Result and then records the
            // PMN ad and fill value on the request; it runs before startAdapter releases load and
            // follows up.
            startAdapter(candidate, new StartListener() {
                	@Override
					public void onResult(AuctionAgent.Candidate c, boolean success) {
                		Result result;
                		if (success) {
                			result = new Result(c.ad, AuctionAgent.this);
                		} else {
                			result = new Result("There's no PMN fill for " + c.ad.network, AuctionAgent.this);
                		}
                		resultFuture.set(result);
                    	request.pmnAd = pmnAd;
                    	request.pmnFill = fillValue;		
                	}
                });

            return true;
        }

        return false;

    }

	/**
	 * Takes the first creative type the ad unit's set yields, but interstitials always map to
	 * STATIC whatever that set holds.
	 */
	final Constants.CreativeType creativeTypeFor(AdKey state) {
        Constants.CreativeType ct = state.adUnit.creativeTypes().iterator().next();

        if (state.adUnit == Constants.AdUnit.INTERSTITIAL) {
            ct = Constants.CreativeType.STATIC;
        }

        log.trace("getCreativeTypeForExchange returning: " + ct);
        return ct;
    }

    private interface StartListener {
        void onResult(Candidate c, boolean success);
    }
    /**
     * Walks the whole waterfall on each call. Example with nextIndex 0 and entries A, B, C, where
     * A has no synchronous fill and cannot start but B can: A moves nextIndex to 1, B moves it to
     * 2 and is returned, and the next call treats A and B as handled, so only C can be returned.
     */
    private Candidate findNextToStart(AdKey now, AdKey later) {
        log.trace("findNextToStart in: " + request.key + " now: " + now + " later: " + later);
        int availableNum = 0;
        Candidate nextCandidate = null;

        int networkCount = request.waterfall.entries.size();
        for(int i=0; i < networkCount; i++) {
            WaterfallEntry ad = request.waterfall.entries.get(i);
            // Entries below nextIndex were already handed a start; they are only re-checked for availability.
            boolean weShouldWait = this.nextIndex > i;

            // Every entry at or past nextIndex moves it forward, including entries skipped just
            // below, so each entry is offered for a start at most once.
            if (!weShouldWait) {
                this.nextIndex +=1;
            }

            AdKey testState = AdKey.builder(now, ad).build();

            log.trace("findNextToStart - testing availability: " + ad.network + ", " + ad.creativeType + " cts: " + testState.creativeTypes);
            NetworkAdapter adapter = adapterRegistry.getAdapter(ad.network);

            // PMN, missing and exchange adapters are never returned as candidates.
            if (pmnAdapters.contains(adapter)) {
            	log.trace("findNextToStart - skipped PMN network adapter: " + ad.network);
            	continue;
            } 
            
            if (adapter == null) {
				continue;
			}
            
            if (adapter instanceof ExchangeAdapter) {
                // Exchange adapters are not started from here
                continue;
            }
            
            boolean availableNow = adapter.canStart(testState);
            boolean availableLater = adapter.supports(testState);

            // Networks whose name ends in cross_promo are checked as CROSS_PROMO, all others as
            // MONETIZATION.
            final Constants.AuctionType auctionType = adapter.getNetworkName().endsWith("cross_promo") ? Constants.AuctionType.CROSS_PROMO : Constants.AuctionType.MONETIZATION;
            FetchOptions.Builder checkBuilder = FetchOptions.builder(adapter.getNetworkName(), ad.creativeType, auctionType);
            checkBuilder.tags = SetUtils.of(new String[]{testState.tag});
            FetchOptions checkFo = checkBuilder.build();
            boolean availableSynchronous = adapter.hasFill(checkFo);

            // An entry with synchronous fill that the adapter supports counts toward availableNum
            // and goes to onFoundAvailableNow, where only the first such entry sets
            // exchangeFuture.
            if (availableSynchronous) {
                if (availableLater) {
                    availableNum +=1;
                    log.trace("findNextToStart - +1 available now: " + ad.network + ", " + ad.creativeType);
                    onFoundAvailableNow(ad);
                }
            } else {

                if (!weShouldWait) {
                    // Only a startable entry not yet offered is started, and only while fewer than
                    // minAvailable entries have fill; for example, with minAvailable 1 and one
                    // synchronous fill earlier in the scan, nothing is started.
                    boolean hasLoad = availableNow && availableNum < request.limits.minAvailable;

                    if (hasLoad) {
                        addRelyingOn(ad);


                        nextCandidate = new Candidate(adapter, ad, checkFo, availableNow);

                        return nextCandidate;
                    }
                }
            }

            // With maxPending of zero or less, the scan stops as soon as minAvailable entries have
            // synchronous fill.
            if (request.limits.maxPending <= 0 && availableNum >= request.limits.minAvailable) {
                log.trace("findNextToStart - enough networks ready for fetch");
                return null;
            }
        }

        return null;
    }

    /**
     * Appends ad unless an entry with an equal network and creative type is already present; an ad
     * with a null network or creative type never matches, so it is always appended.
     */
    void addRelyingOn(WaterfallEntry ad) {
        boolean found = false;
        int len = relyingOn.size();
        for(int i=0; i<len && !found; i++) {
            WaterfallEntry this_ad = relyingOn.get(i);
            found = this_ad != null && this_ad.creativeType != null && this_ad.network != null && ad != null && ad.creativeType != null && ad.network != null && this_ad.creativeType.equals(ad.creativeType) && this_ad.network.equals(ad.network);

        }

        if (!found) {
            Logger.debug(this + " adding relyingOn for " + ad);
            relyingOn.add(ad);
        }
    }

    /**
     * Waits for the adapter's fill within the timeout, then for its second future within the remaining time.
     *
     * @param executor the executor the callback runs on
     */
    final void waitForFill(final NetworkAdapter adapter, final long timeoutMs, final FetchOptions fo, final Future.Listener<FetchResult> callback, final ScheduledExecutorService executor) {
        final long start = System.currentTimeMillis();
        // Both futures are requested before any waiting, so awaitAvailability runs alongside
        // fetch; the fetch future alone gets the full timeoutMs.
        final Future<FetchResult> fillPromise = adapter.fetch(fo);
        final Future<FetchResult> timeoutPromise = adapter.awaitAvailability(fo);

        TimeoutFutures.future(fillPromise, AuctionAgent.this.executor, timeoutMs, TimeUnit.MILLISECONDS).addListener(new Future.Listener<FetchResult>() {
            @Override
            public void onComplete(FetchResult result, Throwable error) {
                if (result != null && result.success) {
                    // Fill arrived in time; wait for the second future with the time that is left
                    final long remaining = timeoutMs - (System.currentTimeMillis() - start);

                    // Example: a timeoutMs of 5000 and a fill after 1200 ms leave 3800 ms for the
                    // availability future, whose outcome goes straight to callback.
                    TimeoutFutures.future(timeoutPromise, AuctionAgent.this.executor, remaining, TimeUnit.MILLISECONDS).addListener(callback, executor);
                } else {
                    // A missing result is reported as NO_FILL, and this branch always passes a
                    // non-null error, so startAdapter treats it as a failure.
                    if (result == null) {
                        result = FetchResult.NO_FILL;
                    }

                    callback.onComplete(result, new Exception("The adapter didn't return a fill"));
                }

            }
        }, executor);

    }

    /**
     * Load is added before the task runs, so an advance() call made meanwhile sees this adapter as
     * in flight.
     */
    private void startAdapter(final Candidate c, final StartListener listener) {
        currentLoad += c.ad.load;
        log.trace("start called for adapter: " + c.adapter.getNetworkName() + "[" + c.fetchRequest.creativeType + "]");

        new FutureFactory(taskFactory, executor) {
            @Override
            public void runTask() {
                // Options are prepared from the session when the task runs, not when the candidate
                // was chosen.
                FetchOptions startFo = sessionProvider.get().prepare(c.fetchRequest);

                log.trace("start calling adapter start: " + c.adapter.getNetworkName() + "[" + c.fetchRequest.creativeType + "] fo = " + startFo);
                waitForFill(c.adapter, c.ad.timeoutMillis, startFo, new Future.Listener<FetchResult>() {
                    @Override
                    public void onComplete(FetchResult state, Throwable error) {
                        boolean fillIsAvailable = state != null && state.success;

                        log.trace("start - " + c.adapter.getNetworkName() + " " + c.ad.creativeType + " " + (fillIsAvailable ? "success: " : "failure: ") + state);

                        // The caller's listener runs before load is released and before any
                        // follow-up start.
                        if (listener != null) {
                            listener.onResult(c, fillIsAvailable);
                        }

                        // Load is released before advance() so the next network can start; success
                        // needs fill, fillOnSuccess and no error, and anything else records the
                        // entry as failed and moves on.
                        currentLoad -= c.ad.load;
                        if (fillIsAvailable && c.fillOnSuccess && error == null) {
                            onFoundAvailableNow(c.ad);
                        } else {
                            failedAds.add(c.ad);
                            advance();
                        }
                    }
                }, AuctionAgent.this.executor);
            }
        }.run();
    }

    public boolean isFailed(WaterfallEntry ad) {
        return failedAds.contains(ad);
    }

    // Completes the exchange future with this entry, unless it is already done.
    private void onFoundAvailableNow(WaterfallEntry ad) {
        if (!exchangeFuture.isDone()) {
            // The winning entry is also marked as relied on, so a later failed result does not
            // retire the agent for lack of entries.
            addRelyingOn(ad);
        	log.trace("onFoundAvailableNow - called for " + ad.network + " [" + ad.creativeType + "]");

            Result result = new Result(ad, this);
            exchangeFuture.set(result);
        }
    }

    private AdKey currentState() {
        AdKey state = sessionProvider.get().getAdKey(request.key, true);
        // Interstitials drop video when the policy or the waterfall does not allow it
        if (request.key.adUnit == Constants.AdUnit.INTERSTITIAL && (!adPolicy.allowsVideo(request.waterfall.videoConfig) || !request.waterfall.videoEnabled)) {
            state.creativeTypes.remove(Constants.CreativeType.VIDEO);
        }
        return state;
    }

    private AdKey laterState() {
        return sessionProvider.get().getAdKey(request.key, false);
    }

    /**
     * Only sets the flag; advance() checks it after the exchange and waterfall steps, so arming
     * the exchange trigger and fetching a waterfall can still happen afterward.
     */
    public final void retire() {
        log.trace("retiring agent (" + this + ")...");
        this.retired = true;

    }

    /**
     * True when a relied-on entry has the given network and creative type and its adapter supports
     * both the current and the later state; both states are rebuilt for each entry.
     */
    final boolean hasAvailableFor(String adapter, Constants.CreativeType type) {
        for (WaterfallEntry ad : relyingOn) {
            NetworkAdapter networkAdapter = adapterRegistry.getAdapter(ad.network);

            // Check whether the network could fill both now and later.
            boolean availableNow = networkAdapter.supports(currentState());
            boolean availableLater = networkAdapter.supports(laterState());
            boolean couldHaveFilledEventually = availableNow && availableLater;

            if (type == ad.creativeType && adapter.equals(ad.network) && couldHaveFilledEventually) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Pairs an adapter with its waterfall entry and fetch options; fillOnSuccess decides whether a
	 * successful fill in startAdapter completes exchangeFuture.
	 */
	public static final class Candidate {
	    public final NetworkAdapter adapter;
	    public final WaterfallEntry ad;
	    public final FetchOptions fetchRequest;
	    public final boolean fillOnSuccess;

	    public Candidate(final NetworkAdapter adapter, final WaterfallEntry ad, final FetchOptions fetchRequest, boolean fillOnSuccess) {
	        this.adapter = adapter;
	        this.ad = ad;
	        this.fetchRequest = fetchRequest;
	        this.fillOnSuccess = fillOnSuccess;
	    }

	}


	/**
	 * Holds either an ad, with error null, or an error message; error results carry EMPTY_AD, so
	 * their ad field is never null.
	 */
	public static final class Result {
	    public final String error;
	    public final WaterfallEntry ad;
	    public final AuctionAgent owner;

	    static final WaterfallEntry EMPTY_AD = new WaterfallEntry("no-id", 0.0, "unknown", Constants.CreativeType.UNKNOWN, 0L, 0.0);

	    Result(final WaterfallEntry ad, AuctionAgent owner) {
	        this.ad = ad;
	        this.error = null;
	        this.owner = owner;
	    }

	    Result(final String error, AuctionAgent owner) {
	        this.ad = EMPTY_AD;
	        this.error = error;
	        this.owner = owner;
	    }

		public boolean isSuccess() {
	        return error == null;
	    }

	}
	
}
