/*
 * Tests the Vungle adapter against Vungle static switches: error makes loads and plays fail,
 * played records each placement id played, and consents records each consent value passed. Each
 * registration builds its own executor and notifier over the application context and sets GDPR
 * consent before registering. The tests then start, fetch and show, and check the results by
 * awaiting futures. reset() clears the shared static state first, so one test's error or
 * recordings cannot reach another.
 */
package com.heyzap.sdk.vungle;

import static com.heyzap.TestSupport.await;
import static com.heyzap.TestSupport.awaitError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.vungle.warren.Vungle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class VungleAdapterTest {
    private static final String ALL = "{app_id: 'a', video_placement_id: 'v', incentivized_placement_id: 'i'}";

    @Before
    public void reset() {
        Vungle.error = null;
        Vungle.played.clear();
        Vungle.consents.clear();
    }

    /**
     * Consent is set before register. Passing 1 and then starting records OPTED_IN. Registering
     * with 0 and then with -1 leaves only OPTED_OUT recorded, with no start at all.
     */
    private static VungleAdapter register(String settings, int consent) throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        AvailabilityNotifier registry = new AvailabilityNotifier(
                new ActivityHolder(RuntimeEnvironment.getApplication()), executor, executor, executor);
        VungleAdapter adapter = new VungleAdapter();
        adapter.setGdprConsent(consent);
        registry.register(adapter, new JSONObject(settings));
        return (VungleAdapter) registry.getAdapter("vungle");
    }

    private static NetworkAdapter.FetchResult fetch(NetworkAdapter adapter, CreativeType type) {
        return await(adapter.fetch(FetchOptions.builder("vungle", type, AuctionType.MONETIZATION).build()));
    }

    /**
     * The key carries both the ad unit and the creative type. Nothing is drained here; results are
     * read by awaiting the display futures.
     */
    private static AdDisplay show(NetworkAdapter adapter, AdUnit unit, CreativeType type) {
        AdKey key = new AdKey(unit, null, null, null, EnumSet.of(type));
        return adapter.getCachedAd(key).show(null, null, key);
    }

    @Test
    public void startsFetchesAndShowsAnIncentivizedAd() throws Exception {
        VungleAdapter adapter = register(ALL, 1);
        assertEquals(AdapterState.STARTED, await(adapter.start()));
        assertEquals(Collections.singletonList(Vungle.Consent.OPTED_IN), Vungle.consents);

        NetworkAdapter.FetchResult fetched = fetch(adapter, CreativeType.INCENTIVIZED);
        assertTrue(fetched.success);
        AdDisplay display = show(adapter, AdUnit.INCENTIVIZED, CreativeType.INCENTIVIZED);

        // The show plays 'i', taken from incentivized_placement_id.
        assertEquals(Collections.singletonList("i"), Vungle.played);
        assertTrue(await(display.displayResult).success);
        assertTrue(await(display.incentiveResult));
        assertTrue(await(display.closeEvent));
        assertTrue(await(display.finishEvent));
        // No click is simulated, so the click future stays incomplete rather than resolving to
        // false.
        assertFalse(display.clickEvent.isDone());
        // the ended placement is replaced: the next fetch gets a new ad
        assertNotSame(fetched.ad, fetch(adapter, CreativeType.INCENTIVIZED).ad);
        assertEquals(AdUnit.INCENTIVIZED, show(adapter, AdUnit.INCENTIVIZED, CreativeType.INCENTIVIZED).impressionData.adUnit);
    }

    @Test
    public void configurationErrorsAndEnabledUnits() throws Exception {
        // Missing app_id fails start. An empty video placement with no incentivized placement
        // leaves no units.
        assertEquals("Vungle App ID not present.", awaitError(register("{video_placement_id: 'v'}", -1).start()).getMessage());
        assertEquals("No Vungle Ad Units Configured!", awaitError(register("{app_id: 'a', video_placement_id: ''}", -1).start()).getMessage());
        VungleAdapter video = register("{app_id: 'a', video_placement_id: 'v'}", -1);
        assertEquals(EnumSet.of(AdUnit.INTERSTITIAL, AdUnit.VIDEO), video.getEnabledAdUnits());
        assertEquals(EnumSet.of(AdUnit.INCENTIVIZED), register("{app_id: 'a', incentivized_placement_id: 'i'}", -1).getEnabledAdUnits());
    }

    @Test
    public void consentBeforeStartAndSdkErrors() throws Exception {
        VungleAdapter adapter = register(ALL, 0);
        register(ALL, -1);
        assertEquals(Collections.singletonList(Vungle.Consent.OPTED_OUT), Vungle.consents);

        // a video ad is not rewarded
        assertTrue(fetch(adapter, CreativeType.VIDEO).success);
        // For a VIDEO show, incentiveResult never completes; it is not completed with false.
        assertFalse(show(adapter, AdUnit.VIDEO, CreativeType.VIDEO).incentiveResult.isDone());

        assertTrue(fetch(adapter, CreativeType.INCENTIVIZED).success);
        Vungle.error = new RuntimeException("no fill");
        assertSame(Vungle.error, awaitError(adapter.fetch(
                FetchOptions.builder("vungle", CreativeType.VIDEO, AuctionType.MONETIZATION).build())).getCause());
        AdDisplay failed = show(adapter, AdUnit.INCENTIVIZED, CreativeType.INCENTIVIZED);
        assertEquals(Arrays.asList("v", "i"), Vungle.played);
        assertEquals("no fill", await(failed.displayResult).error);

        // after a failed load and a failed play, each placement loads and plays again
        Vungle.error = null;
        // Once the error is cleared, both placements fetch again and the incentivized show
        // succeeds.
        assertTrue(fetch(adapter, CreativeType.VIDEO).success);
        assertTrue(fetch(adapter, CreativeType.INCENTIVIZED).success);
        assertTrue(await(show(adapter, AdUnit.INCENTIVIZED, CreativeType.INCENTIVIZED).displayResult).success);
    }
}
