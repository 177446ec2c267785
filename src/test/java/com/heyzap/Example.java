/*
 * Drives one auction per ad unit end to end, interstitial then incentivized, against a local
 * exchange server and three registered adapters, then shows each winning ad and prints its
 * outcome. A single Session, a one-thread scheduler and the registry are shared by every step, and
 * TestSupport.await keeps the main looper running while each future is waited on. A fetch that
 * ends without an ad is printed and skipped, so the show steps run only for winners.
 */
package com.heyzap;

import static com.heyzap.TestSupport.await;

import android.app.Activity;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.FutureFactory;
import com.heyzap.common.concurrency.Futures;
import com.heyzap.common.concurrency.MainThreadExecutor;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.ValueProvider;
import com.heyzap.mediation.Mediator;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.agent.AgentFactory;
import com.heyzap.mediation.auction.AuctionAgent;
import com.heyzap.mediation.auction.LastLookFetchDispatch;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.config.MediationConfig;
import com.heyzap.mediation.config.waterfall.Waterfall;
import com.heyzap.mediation.config.waterfall.WaterfallEntry;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.sdk.exchange.adapter.ExchangeAdapter;
import com.heyzap.sdk.exchange.server.ExchangeServer;
import com.heyzap.sdk.session.Session;
import com.heyzap.sdk.vungle.IronSourceAdapter;
import com.heyzap.sdk.vungle.VungleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The library as an app uses it, on the stand-in SDKs: run with `mvn -B test -Dtest=Example`.
 * It runs an auction for an interstitial and an incentivized ad, shows each winner and prints what
 * happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Started first because the exchange adapter's config needs its url; it is stopped at the
        // end.
        ExchangeServer server = ExchangeServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One thread serves as the registry's two background executors and the dispatch's
        // executor, so their tasks run in submission order.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

        AvailabilityNotifier registry = new AvailabilityNotifier(new ActivityHolder(activity), new MainThreadExecutor(), executor, executor);
        registry.register(new IronSourceAdapter(), new JSONObject("{app_id: 'demo', interstitial_ad_unit_id: 'inter'}"));
        registry.register(new VungleAdapter(), new JSONObject("{app_id: 'demo', incentivized_placement_id: 'reward'}"));
        registry.register(new ExchangeAdapter(registry), new JSONObject().put("url", server.url()));

        Future<Waterfall> waterfall = Future.create();
        // Completed before the dispatch is built, so the waterfall is already available when the
        // first fetch needs it.
        waterfall.set(new Waterfall(Arrays.asList(
                new WaterfallEntry("1", 3, "iron_source", CreativeType.STATIC, 5000, 1),
                new WaterfallEntry("2", 2, "vungle", CreativeType.INCENTIVIZED, 5000, 1),
                new WaterfallEntry("3", 1, "exchange", CreativeType.STATIC, 5000, 0)), 0, true));
        final Session session = new Session();
        // The provider returns the same session on every call, the one each AdKey below also
        // carries.
        LastLookFetchDispatch dispatch = new LastLookFetchDispatch(registry, new ValueProvider<Session>() {
            @Override
            public Session get() {
                return session;
            }
        }, new MediationConfig(waterfall), executor, new FutureFactory.FutureFactoryOptions(), new AgentFactory(), new Mediator());
        // When this rule is chosen, its tta of 10 is what an agent's request reports as
        // timeoutSeconds, as AuctionTest checks with other values.
        dispatch.configureFromJson(new JSONArray("[{tta: 10}]"));

        for (AdUnit adUnit : new AdUnit[]{AdUnit.INTERSTITIAL, AdUnit.INCENTIVIZED}) {
            AdKey key = new AdKey(adUnit, "main_menu", null, session, adUnit.creativeTypes());
            // await idles the main looper while polling and throws an AssertionError if the fetch
            // future fails or takes more than ten seconds, so a hung auction ends the run instead
            // of blocking it.
            AuctionAgent.Result result = await(dispatch.addFetch(key).resultFuture);
            // A failed result skips showing and consuming, and the loop moves on to the next ad
            // unit.
            if (!result.isSuccess()) {
                System.out.println(adUnit + ": no ad (" + result.error + ")");
                continue;
            }
            System.out.println(adUnit + ": won by " + result.ad.network + " (" + result.ad.creativeType + ")");

            // The winner's network name picks the adapter, and the same key then looks up its
            // cached ad.
            NetworkAdapter adapter = registry.getAdapter(result.ad.network);
            NetworkAdapter.CachedAd ad = adapter.getCachedAd(key);
            AdDisplay display = ad.show(new ShowParams(activity, key, null, null), new ShowConfig(), key);
            System.out.println("  display: " + await(display.displayResult));
            // Waiting for close first means the click and reward futures are read after the ad has
            // closed; the printed "closed: true" relies on this await having returned.
            await(display.closeEvent);
            System.out.println("  clicked: " + Futures.getOrDefault(display.clickEvent, false)
                    + ", rewarded: " + Futures.getOrDefault(display.incentiveResult, false) + ", closed: true");
            // Consumed only after its display has closed, so the ad is given back once the show is
            // over.
            adapter.consume(ad);
        }
        // Reached only if every await above returned; an AssertionError skips both calls.
        server.stop();
        executor.shutdownNow();
    }
}
