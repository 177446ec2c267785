/*
 * Tests the Tapjoy adapter against Tapjoy classes that expose static switches (connectFails,
 * userToken, connected, TJPlacement.answer) and recordings (TJPlacement.requested, h.sent). Each
 * test registers a fresh adapter through an AvailabilityNotifier, then starts, fetches, shows or
 * loads through the helpers, and checks the awaited futures and what was recorded. Because the
 * switches and recordings are static and outlive a test, reset() sets them back before every test.
 * The holder field is replaced by each register call, so a check on it reads the holder of the
 * last registration.
 */
package com.heyzap.sdk.vungle;

import static com.heyzap.TestSupport.await;
import static com.heyzap.TestSupport.awaitError;
import static com.heyzap.internal.Constants.CreativeType.*;
import static com.heyzap.internal.Constants.FetchFailureReason.*;
import static com.heyzap.internal.Constants.FetchFailureReason.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.fyber.inneractive.sdk.f.g;
import com.fyber.inneractive.sdk.f.h;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;
import com.tapjoy.TJPlacement;
import com.tapjoy.Tapjoy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class TapjoyAdapterTest {
    /**
     * Relaxed org.json syntax, with unquoted keys and single quotes. Only the interstitial
     * placement 's' is listed for bidding, so 'i' has no bidding info.
     */
    private static final String ALL = "{sdk_key: 'k', interstitial_placement_name: 's', incentivized_placement_name: 'i', bidding_placements: ['s']}";
    /**
     * One single-thread executor fills all three executor roles of the notifier, so queued work
     * runs one task at a time in submission order. show() depends on this.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * setup() drives the activity to resumed, so an ActivityHolder built with it starts out
     * holding it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ActivityHolder holder;

    @Before
    public void reset() {
        // These switches are static, so without this block a failure mode or a recorded request
        // left by one test would leak into the next.
        Tapjoy.connectFails = false;
        Tapjoy.userToken = null;
        TJPlacement.answer = TJPlacement.Answer.CONTENT;
        TJPlacement.requested.clear();
        h.sent.clear();
    }

    /**
     * A new holder is made on each call and overwrites the field. The adapter is read back from
     * the registry under the name "tapjoy" and cast.
     */
    private TapjoyAdapter register(Context context, String settings) throws Exception {
        holder = new ActivityHolder(context);
        AvailabilityNotifier registry = new AvailabilityNotifier(holder, executor, executor, executor);
        registry.register(new TapjoyAdapter(), new JSONObject(settings));
        return (TapjoyAdapter) registry.getAdapter("tapjoy");
    }

    /**
     * Blocks until the fetch future completes, so callers see a finished FetchResult.
     */
    private static FetchResult fetch(TapjoyAdapter adapter, CreativeType type) {
        return await(adapter.fetch(FetchOptions.builder("tapjoy", type, AuctionType.MONETIZATION).build()));
    }

    /**
     * The ad unit is always INTERSTITIAL and only the creative type varies, so cached ads are
     * looked up by creative type alone.
     */
    private static AdKey key(CreativeType type) {
        return new AdKey(AdUnit.INTERSTITIAL, null, null, null, EnumSet.of(type));
    }

    private AdDisplay show(TapjoyAdapter adapter, CreativeType type) throws Exception {
        AdDisplay display = adapter.getCachedAd(key(type)).show(null, null, key(type));
        // Waiting on an empty task queued behind the show work makes sure every earlier task on
        // the single thread has run before the caller reads the display or h.sent.
        executor.submit(new Runnable() { public void run() { } }).get();
        return display;
    }

    /**
     * Wraps the markup as a programmatic exchange win for network "tapjoy", with empty response
     * data and an interstitial impression.
     */
    private static ExchangeAdResponseProgrammatic won(String markup) {
        return new ExchangeAdResponseProgrammatic(new PMNAd("tapjoy", new com.fyber.inneractive.sdk.i.g()), markup, new MediationAdImpressionData(AdUnit.INTERSTITIAL));
    }

    /**
     * Throws IndexOutOfBoundsException when no event has been sent, because the index would be -1.
     */
    private static h.a last() {
        return h.sent.get(h.sent.size() - 1);
    }

    @Test
    public void connectsFetchesAndShowsARewardedAd() throws Exception {
        TapjoyAdapter adapter = register(activity, ALL);
        assertEquals(AdapterState.STARTED, await(adapter.start()));
        // start() hands the activity that was registered to Tapjoy.
        assertSame(activity, Tapjoy.activity);
        // the holder follows the activity on screen, and Tapjoy with it
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(next, holder.activity);
        assertTrue(fetch(adapter, INCENTIVIZED).success);
        // This is checked only after the fetch, so the fetch is what passes the newly resumed
        // activity on to Tapjoy.
        assertSame(next, Tapjoy.activity);

        // With the answer CONTENT, one show completes all four futures.
        AdDisplay display = show(adapter, INCENTIVIZED);
        assertSame(DisplayResult.SUCCESS, await(display.displayResult));
        assertTrue(await(display.incentiveResult));
        assertTrue(await(display.closeEvent));
        assertTrue(await(display.finishEvent));
        // dismissed without a completed video: no reward
        assertTrue(fetch(adapter, INCENTIVIZED).success);
        TJPlacement placement = TJPlacement.requested.get(1);
        // The listener is called directly to dismiss the content with no video-complete event, so
        // incentiveResult must resolve to false.
        placement.listener.onContentDismiss(placement);
        assertFalse(await(adapter.getCachedAd(key(INCENTIVIZED)).show(null, null, null).incentiveResult));
    }

    @Test
    public void startFailures() throws Exception {
        // An application context is not an Activity. startsWith is used because the message goes
        // on after that prefix.
        assertTrue(awaitError(register(RuntimeEnvironment.getApplication(), ALL).start()).getMessage().startsWith("Context is not an Activity"));
        assertEquals("No SDK Key for Tapjoy", awaitError(register(activity, "{interstitial_placement_name: 's'}").start()).getMessage());
        // An empty placement name counts as no placement, so no ad unit is left.
        assertEquals("No Tapjoy Ad Units Configured!", awaitError(register(activity, "{sdk_key: 'k', interstitial_placement_name: ''}").start()).getMessage());
        // Enabled units come from the settings without any start: an interstitial placement alone
        // gives INTERSTITIAL only.
        assertEquals(EnumSet.of(AdUnit.INTERSTITIAL), register(activity, "{sdk_key: 'k', interstitial_placement_name: 's'}").getEnabledAdUnits());
        Tapjoy.connectFails = true;
        assertEquals("Tapjoy SDK connection failed.", awaitError(register(activity, ALL).start()).getMessage());
    }

    @Test
    public void fetchFailures() throws Exception {
        TapjoyAdapter adapter = register(activity, ALL);
        // The adapter is never started here. A VIDEO fetch is expected to give
        // CONFIGURATION_ERROR.
        assertEquals(CONFIGURATION_ERROR, fetch(adapter, VIDEO).failure.reason);
        TJPlacement.answer = TJPlacement.Answer.NO_CONTENT;
        assertEquals(NO_FILL, fetch(adapter, STATIC).failure.reason);
        TJPlacement.answer = TJPlacement.Answer.FAILURE;
        // FAILURE maps to UNKNOWN, and the message names the placement 'i' that was requested for
        // INCENTIVIZED.
        FetchResult failed = fetch(adapter, INCENTIVIZED);
        assertEquals(UNKNOWN, failed.failure.reason);
        assertEquals("Content request failed for i", failed.failure.message);
        Tapjoy.connected = false;
        TJPlacement.answer = TJPlacement.Answer.CONTENT;
        // With Tapjoy.connected false, even a CONTENT answer gives CONFIGURATION_ERROR.
        assertEquals(CONFIGURATION_ERROR, fetch(adapter, STATIC).failure.reason);
    }

    @Test
    public void programmaticAdsBidLoadShowAndReport() throws Exception {
        TapjoyAdapter adapter = register(activity, ALL);
        // While userToken is null, no bidding info is returned. Once the token is set, VIDEO gets
        // the bidding placement 's', and INCENTIVIZED stays null because 'i' is not in
        // bidding_placements.
        assertNull(adapter.getInfo(STATIC));
        Tapjoy.userToken = "t";
        assertEquals("s", adapter.getInfo(VIDEO).placementId);
        assertNull(adapter.getInfo(INCENTIVIZED));

        assertTrue(adapter.load(STATIC, won("{\"id\":\"a\",\"ext_data\":\"b\"}")));
        assertTrue(fetch(adapter, STATIC).success);
        // The fetch after load hands the markup's id and ext_data to the requested placement as
        // auction data.
        assertEquals("{ext_data=b, id=a}", TJPlacement.requested.get(0).auctionData.toString());
        assertEquals(Double.MAX_VALUE, adapter.getEcpm(key(STATIC)), 0);
        assertEquals(g.PMN_EVENT_AD_LOAD_SUCSSES, last().event);
        AdDisplay display = show(adapter, STATIC);
        assertTrue(await(display.finishEvent));
        assertEquals(g.PMN_EVENT_AD_SHOW_SUCSSES, last().event);
        // Event order for one load and show: index 1 asks the network to load, index 3 is the show
        // request, and the success events follow. Indexes 0 and 2 are not checked.
        assertEquals(g.PMN_EVENT_REQUEST_NETWORK_TO_LOAD_AD, h.sent.get(1).event);
        assertEquals(g.PMN_EVENT_AD_SHOW_REQUESTED, h.sent.get(3).event);
        // the pending check finds no Tapjoy activity on screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Network tapjoy failed to load activity", last().params.get(0).values.get("message"));
        // A second show of the same cached ad sends a content-unavailable message.
        show(adapter, STATIC);
        assertEquals("Content isn't avaliable", last().params.get(0).values.get("message"));

        // the response served one fetch only
        assertTrue(fetch(adapter, STATIC).success);
        assertEquals(0.0, adapter.getEcpm(key(STATIC)), 0);
        // The load's return value is not checked. The failed fetch that follows requests a
        // placement (index 2) with no auction data and sends AD_LOAD_FAILED.
        adapter.load(INCENTIVIZED, won("{\"id\":\"a\"}"));
        TJPlacement.answer = TJPlacement.Answer.FAILURE;
        fetch(adapter, INCENTIVIZED);
        assertNull(TJPlacement.requested.get(2).auctionData);
        assertEquals(g.PMN_EVENT_AD_LOAD_FAILED, last().event);
    }
}
