/*
 * Exercises LastLookFetchDispatch auctions over four registered adapters and a local exchange
 * server, setting static fields on the network SDK classes to choose each network's answer. setUp
 * resets those fields and builds a fresh registry and dispatch for each test, and each test then
 * completes the shared waterfall future once. Results are read through auction, which also waits
 * for the follow-up work queued on the single executor. The cases cover waterfall fallback and
 * reuse of a cached ad, the exchange step, an exchange that never answers, load-rule selection and
 * restarts after an ad is consumed.
 */
package com.heyzap.mediation.auction;

import static com.heyzap.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.FutureFactory;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.ValueProvider;
import com.heyzap.mediation.Mediator;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.agent.AgentFactory;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.config.MediationConfig;
import com.heyzap.mediation.config.waterfall.Waterfall;
import com.heyzap.mediation.config.waterfall.WaterfallEntry;
import com.heyzap.mediation.networks.availability.AvailabilityObserver;
import com.heyzap.sdk.exchange.adapter.ExchangeAdapter;
import com.heyzap.sdk.exchange.server.ExchangeServer;
import com.heyzap.sdk.session.Session;
import com.heyzap.sdk.vungle.IronSourceAdapter;
import com.heyzap.sdk.vungle.TapjoyAdapter;
import com.heyzap.sdk.vungle.VungleAdapter;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;
import com.vungle.warren.Vungle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuctionTest {
    /**
     * No settings and no session; rules filtered on the tag "home" match it.
     */
    private static final AdKey KEY = key(AdUnit.INTERSTITIAL, "home");
    /**
     * The second argument falls from 4 to 1 down the list and only the exchange entry ends in 0;
     * VUNGLE is a VIDEO entry yet wins interstitial fetches for KEY below.
     */
    private static final WaterfallEntry IRON = new WaterfallEntry("1", 4, "iron_source", CreativeType.STATIC, 5000, 1);
    private static final WaterfallEntry VUNGLE = new WaterfallEntry("2", 3, "vungle", CreativeType.VIDEO, 5000, 1);
    private static final WaterfallEntry TAPJOY = new WaterfallEntry("3", 2, "tapjoy", CreativeType.STATIC, 5000, 1);
    private static final WaterfallEntry EXCHANGE = new WaterfallEntry("4", 1, "exchange", CreativeType.STATIC, 5000, 0);

    /**
     * One thread runs all three of the registry's executor roles and the dispatch's work, which
     * auction relies on to drain follow-up listeners.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Left pending by setUp; each test completes it once, through setWaterfall or, in the rules
     * test, with an exception.
     */
    private final Future<Waterfall> waterfall = Future.create();
    private AvailabilityNotifier registry;
    private ExchangeServer server;
    private LastLookFetchDispatch dispatch;

    private static AdKey key(AdUnit unit, String tag) {
        return new AdKey(unit, tag, null, null, unit.creativeTypes());
    }

    @Before
    public void setUp() throws Exception {
        // These SDK classes keep their settings in static fields, which outlive a test, so each
        // test starts from no Vungle error, IronSource code 0, no Tapjoy token, a CONTENT
        // placement answer, empty request logs and an exchange that fills.
        Vungle.error = null;
        Vungle.loaded.clear();
        IronSource.errorCode = 0;
        Tapjoy.userToken = null;
        TJPlacement.answer = TJPlacement.Answer.CONTENT;
        TJPlacement.requested.clear();
        ExchangeServer.noFill = false;
        server = ExchangeServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unlike Example, every executor role here is the test executor, including the one Example
        // fills with MainThreadExecutor.
        registry = new AvailabilityNotifier(new ActivityHolder(activity), executor, executor, executor);
        registry.register(new VungleAdapter(), new JSONObject("{app_id: 'a', video_placement_id: 'v'}"));
        registry.register(new IronSourceAdapter(), new JSONObject("{app_id: 'a', interstitial_ad_unit_id: 's'}"));
        // bidding_placements lists "ti", the placement the programmatic fill later reports as
        // pmnFill.
        registry.register(new TapjoyAdapter(), new JSONObject("{sdk_key: 'k', interstitial_placement_name: 'ti', bidding_placements: ['ti']}"));
        registry.register(new ExchangeAdapter(registry), new JSONObject().put("url", server.url()));
        final Session session = new Session();
        dispatch = new LastLookFetchDispatch(registry, new ValueProvider<Session>() {
            @Override
            public Session get() {
                return session;
            }
        }, new MediationConfig(waterfall), executor, new FutureFactory.FutureFactoryOptions(), new AgentFactory(), new Mediator());
    }

    @After
    public void tearDown() {
        server.stop();
        executor.shutdownNow();
    }

    private void setWaterfall(WaterfallEntry... entries) {
        waterfall.set(new Waterfall(Arrays.asList(entries), 0, true));
    }

    /** The agent's result, once the listeners it set off on the executor have run. */
    private AuctionAgent.Result auction(AuctionAgent agent) throws Exception {
        AuctionAgent.Result result = await(agent.resultFuture);
        // The executor has one thread, so this empty task runs only after every task queued before
        // it, including listeners set off by the result, and get() blocks until then; tasks those
        // listeners queue afterwards aren't covered.
        executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        return result;
    }

    @Test
    public void waterfallSkipsAFailedNetworkAndACachedAdWinsAtOnce() throws Exception {
        // Error code 509 makes the IronSource entry fail, so the auction falls through to VUNGLE
        // and records IRON in failedAds.
        IronSource.errorCode = 509;
        setWaterfall(IRON, VUNGLE);
        AuctionAgent agent = dispatch.addFetch(KEY);
        AuctionAgent.Result result = auction(agent);
        assertTrue(result.isSuccess());
        assertSame(VUNGLE, result.ad);
        assertEquals(Collections.singletonList(IRON), agent.failedAds);
        // Until another fetch for this key, the dispatch hands out the winning agent's own result
        // future.
        assertSame(agent.resultFuture, dispatch.getFetchFuture(KEY));

        // A second fetch builds a new agent, yet Vungle.loaded still holds a single "v": the win
        // reuses the ad cached by the first auction without loading again.
        AuctionAgent next = dispatch.addFetch(KEY);
        assertNotSame(agent, next);
        assertSame(VUNGLE, auction(next).ad);
        assertEquals(Collections.singletonList("v"), Vungle.loaded);
    }

    @Test
    public void exchangeStepFillsPlainAndProgrammaticAdsOrFails() throws Exception {
        // the second interstitial fetch gets no time for the waterfall
        dispatch.configureFromJson(new JSONArray("[{tta: 0, filter: {ordinals: [2]}}]"));
        // With Vungle failing and Tapjoy returning no content, only the exchange entry can fill
        // the first fetch.
        setWaterfall(TAPJOY, VUNGLE, EXCHANGE);
        Vungle.error = new RuntimeException("no fill");
        TJPlacement.answer = TJPlacement.Answer.NO_CONTENT;
        AuctionAgent.Result plain = auction(dispatch.addFetch(KEY));
        assertTrue(plain.isSuccess());
        assertSame(EXCHANGE, plain.ad);
        assertEquals(1, TJPlacement.requested.size());

        // tta 0: the exchange step runs before any waterfall network is started
        AuctionAgent bounded = dispatch.addFetch(KEY);
        // This is the second fetch of the ad unit, so the ordinal-2 rule applies and its tta of 0
        // shows up as timeoutSeconds.
        assertEquals(0, bounded.request.timeoutSeconds());
        assertSame(EXCHANGE, auction(bounded).ad);
        assertEquals(Collections.singletonList("v"), Vungle.loaded);
        assertEquals(1, TJPlacement.requested.size());

        // Tapjoy bids with its token; the exchange's programmatic answer is loaded into Tapjoy
        Tapjoy.userToken = "token";
        TJPlacement.answer = TJPlacement.Answer.CONTENT;
        // The rule lists only ordinal 2, so this third fetch isn't held to tta 0.
        AuctionAgent pmnAgent = dispatch.addFetch(KEY);
        AuctionAgent.Result pmn = auction(pmnAgent);
        assertEquals(null, pmn.error);
        assertSame(TAPJOY, pmn.ad);
        // The programmatic answer names Tapjoy and the "ti" placement, the second Tapjoy request
        // carries the user token as ext_data, and no ad is left cached under the exchange for KEY.
        assertEquals("tapjoy", pmnAgent.request.pmnAd.pmnId);
        assertEquals("ti", pmnAgent.request.pmnFill);
        assertEquals(2, TJPlacement.requested.size());
        assertEquals("token", TJPlacement.requested.get(1).auctionData.get("ext_data"));
        assertNull(registry.getAdapter("exchange").getCachedAd(KEY));

        // With the exchange set to no fill, this fourth fetch fails, and its ad is the EMPTY_AD
        // constant rather than null.
        ExchangeServer.noFill = true;
        AuctionAgent.Result none = auction(dispatch.addFetch(KEY));
        assertFalse(none.isSuccess());
        assertSame(AuctionAgent.Result.EMPTY_AD, none.ad);
    }

    @Test
    public void anExchangeThatNeverAnswersFailsTheAuctionAfterTheEntryTimeout() throws Exception {
        // Port 0 picks a free port with a backlog of 1; the socket never accepts or replies, so
        // the exchange request gets no answer.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            ExchangeAdapter exchange = new ExchangeAdapter(registry);
            // A new exchange adapter points at the silent socket; the entry below names "exchange"
            // and has 1000 where the shared entries have 5000.
            registry.register(exchange, new JSONObject().put("url", "http://127.0.0.1:" + silent.getLocalPort() + "/"));
            setWaterfall(new WaterfallEntry("4", 1, "exchange", CreativeType.STATIC, 1000, 0));
            long start = System.currentTimeMillis();
            AuctionAgent.Result result = auction(dispatch.addFetch(KEY));
            assertEquals("Exchange request was unsuccessful - null", result.error);
            // Ending within 3000 ms shows the auction gave up by itself instead of waiting on the
            // socket.
            assertTrue(System.currentTimeMillis() - start < 3000);
        } finally {
            // Closed in finally so the port is freed even when an assertion fails.
            silent.close();
        }
    }

    @Test
    public void rulesFilterByAdUnitTagAndOrdinalAndSkipBadOnes() throws Exception {
        // Worked through below: an ordinal-1 KEY fetch matches rule 2 (tta 6) ahead of rule 4; at
        // ordinal 2, rule 2 no longer matches and rule 3, whose ordinal "x" isn't a number,
        // doesn't apply, so rule 4 gives tta 8, maxPending 3 from fetch_count and minAvailable 0
        // from showable_fetch_count; an incentivized "home" fetch at ordinal 1 takes rule 1's tta
        // 5 although rule 2 also fits it; tag "other" matches none and gets 60, 2 and 1.
        dispatch.configureFromJson(new JSONArray("[{tta: 5, filter: {ad_units: ['incentivized']}},"
                + " {tta: 6, filter: {tags: ['home'], ordinals: [1]}}, {tta: 7, filter: {tags: ['home'], ordinals: ['x']}},"
                + " {tta: 8, fetch_count: 3, showable_fetch_count: 0, filter: {tags: ['home']}}]"));
        // the first fetch of the ad unit has ordinal 1
        AuctionAgent first = dispatch.addFetch(KEY);
        assertEquals(6, first.request.timeoutSeconds());
        // Failed after the fetch was added, so that agent's auction ends without success.
        waterfall.setException(new Exception("offline"));
        assertFalse(auction(first).isSuccess());
        LoadRule second = dispatch.findRule(KEY, 2);
        assertEquals(8, second.tta);
        assertEquals(3, second.maxPending);
        assertEquals(0, second.minAvailable);
        assertEquals(5, dispatch.findRule(key(AdUnit.INCENTIVIZED, "home"), 1).tta);
        LoadRule fallback = dispatch.findRule(key(AdUnit.INTERSTITIAL, "other"), 1);
        assertEquals(Arrays.asList(60, 2, 1), Arrays.asList(fallback.tta, fallback.maxPending, fallback.minAvailable));
    }

    @Test
    public void consumingAnAdRestartsTheAgentsThatRelyOnIt() throws Exception {
        setWaterfall(VUNGLE);
        AuctionAgent agent = dispatch.addFetch(KEY);
        auction(agent);
        NetworkAdapter vungle = registry.getAdapter("vungle");
        // Records the thread that delivers the availability change.
        final AtomicReference<Thread> told = new AtomicReference<Thread>();
        registry.addObserver(new AvailabilityObserver() {
            @Override
            public void onAvailabilityChanged(String tag, String network, CreativeType ct) {
                told.set(Thread.currentThread());
            }
        });
        // consumed on the test thread, the change reaches the observers on the registry's executor
        vungle.consume(vungle.getCachedAd(key(AdUnit.VIDEO, null)));
        // The executor's single thread, returned here, must be the observer's thread; the get()
        // also makes sure the queued notification has run before told is read.
        assertSame(executor.submit(new Callable<Thread>() {
            @Override
            public Thread call() {
                return Thread.currentThread();
            }
        }).get(), told.get());
        // Consuming Vungle's ad retires the agent for KEY and puts a new one into dispatch.agents,
        // whose auction loads a second "v".
        assertTrue(agent.retired);
        AuctionAgent restarted = dispatch.agents.get(KEY);
        assertNotSame(agent, restarted);
        assertSame(VUNGLE, auction(restarted).ad);
        assertEquals(Arrays.asList("v", "v"), Vungle.loaded);

        // a change for one tag restarts that tag's agents alone
        AuctionAgent other = dispatch.addFetch(key(AdUnit.INTERSTITIAL, "other"));
        auction(other);
        // Called directly on the registry for tag "home"; the second auction(other) only drains
        // the executor so the restart has happened before the checks.
        registry.onAvailabilityChanged("home", "vungle", CreativeType.VIDEO);
        auction(other);
        assertTrue(restarted.retired);
        assertFalse(other.retired);

        // no network and no exchange entry for incentivized: the failed agent retires itself
        AdKey incentivized = key(AdUnit.INCENTIVIZED, "home");
        assertFalse(auction(dispatch.addFetch(incentivized)).isSuccess());
        // After the failed auction, getFetchFuture for that key returns a pending future, like the
        // one for a VIDEO "home" key that no fetch ever added.
        assertFalse(dispatch.getFetchFuture(incentivized).isDone());
        assertFalse(dispatch.getFetchFuture(key(AdUnit.VIDEO, "home")).isDone());
    }
}
