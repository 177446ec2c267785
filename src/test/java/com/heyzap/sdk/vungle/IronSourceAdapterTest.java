/*
 * Tests IronSourceAdapter against static IronSource fields. These record the app key, activity,
 * shown ad-unit ids and consent, and can also set an error code or hold back callbacks. Each
 * adapter is registered through an AvailabilityNotifier with a real main-thread executor and a
 * single-thread scheduler, then started, fetched, and shown by AdKey. The tests cover start-up on
 * an activity, interstitial and rewarded show cycles, and ads kept on screen while new fetches are
 * made. They also cover configuration failures, the mapping of error codes to failure reasons,
 * show errors and consent.
 */
package com.heyzap.sdk.vungle;

import static com.heyzap.TestSupport.await;
import static com.heyzap.TestSupport.awaitError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.MainThreadExecutor;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.TestSupport;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

@RunWith(RobolectricTestRunner.class)
public class IronSourceAdapterTest {
    /**
     * An app key plus both ad-unit ids, so the interstitial and rewarded units are both
     * configured.
     */
    private static final String ALL = "{app_id: 'k', interstitial_ad_unit_id: 'is', incentivized_ad_unit_id: 'rv'}";

    @Before
    public void reset() {
        // The stub state is static and carries between tests, so each field is reset.
        IronSource.errorCode = 0;
        IronSource.hold = false;
        IronSource.appKey = null;
        IronSource.shown.clear();
    }

    private static IronSourceAdapter register(Context context, String settings) throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Without a context the holder gets the application, which is not an Activity.
        ActivityHolder holder = new ActivityHolder(context != null ? context : RuntimeEnvironment.getApplication());
        AvailabilityNotifier registry = new AvailabilityNotifier(holder, new MainThreadExecutor(), executor, executor);
        registry.register(new IronSourceAdapter(), new JSONObject(settings));
        return (IronSourceAdapter) registry.getAdapter("iron_source");
    }

    private static NetworkAdapter.FetchResult fetch(NetworkAdapter adapter, CreativeType type) {
        return await(adapter.fetch(FetchOptions.builder("iron_source", type, AuctionType.MONETIZATION).build()));
    }

    private static AdDisplay show(NetworkAdapter adapter, AdUnit unit, CreativeType type) {
        AdKey key = new AdKey(unit, null, null, null, EnumSet.of(type));
        // Shown with the key only, no ShowParams or listener.
        return adapter.getCachedAd(key).show(null, null, key);
    }

    @Test
    public void startsOnTheMainThreadFetchesAndShows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IronSourceAdapter adapter = register(activity, ALL);
        // Registration alone does not set the key; start does, passing k and the holder's
        // activity.
        assertNull(IronSource.appKey);
        assertEquals(AdapterState.STARTED, await(adapter.start()));
        assertEquals("k", IronSource.appKey);
        assertSame(activity, IronSource.activity);

        assertTrue(fetch(adapter, CreativeType.STATIC).success);
        AdDisplay interstitial = show(adapter, AdUnit.INTERSTITIAL, CreativeType.STATIC);
        assertTrue(await(interstitial.displayResult).success);
        assertTrue(await(interstitial.clickEvent));
        assertTrue(await(interstitial.closeEvent));
        assertTrue(await(interstitial.finishEvent));

        // available at once after start; after a show, once the next video is available
        for (int i = 0; i < 2; i++) {
            // Each pass fetches and shows a rewarded ad, so two rv shows follow the one
            // interstitial.
            assertTrue(fetch(adapter, CreativeType.INCENTIVIZED).success);
            AdDisplay rewarded = show(adapter, AdUnit.INCENTIVIZED, CreativeType.INCENTIVIZED);
            assertTrue(await(rewarded.incentiveResult));
            assertTrue(await(rewarded.closeEvent));
        }
        // Shown unit ids in order: the interstitial, then two rewarded.
        assertEquals("[is, rv, rv]", IronSource.shown.toString());

        // an ad on screen keeps its callbacks, a reward after the close included, when a fetch is
        // made meanwhile; fetches made before the next video is available share one ad
        IronSource.hold = true;
        // From here hold is set, and the test calls the stored listeners itself.
        assertTrue(fetch(adapter, CreativeType.STATIC).success);
        interstitial = show(adapter, AdUnit.INTERSTITIAL, CreativeType.STATIC);
        // A fetch made while the interstitial is on screen must not take its close callback away.
        assertTrue(fetch(adapter, CreativeType.STATIC).success);
        IronSource.interstitialListener.onInterstitialAdClosed();
        assertTrue(await(interstitial.closeEvent));

        assertTrue(fetch(adapter, CreativeType.INCENTIVIZED).success);
        AdDisplay onScreen = show(adapter, AdUnit.INCENTIVIZED, CreativeType.INCENTIVIZED);
        FetchOptions rewarded = FetchOptions.builder("iron_source", CreativeType.INCENTIVIZED, AuctionType.MONETIZATION).build();
        // Two rewarded fetches made before availability comes back.
        Future<NetworkAdapter.FetchResult> next = adapter.fetch(rewarded);
        Future<NetworkAdapter.FetchResult> alsoNext = adapter.fetch(rewarded);
        IronSource.rewardedVideoListener.onRewardedVideoAdClosed();
        // A reward arriving after the close still reaches the display.
        IronSource.rewardedVideoListener.onRewardedVideoAdRewarded(null);
        assertTrue(await(onScreen.closeEvent));
        assertTrue(await(onScreen.incentiveResult));
        // Availability turning true resolves both pending fetches with one ad.
        IronSource.rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
        assertSame(await(next).ad, await(alsoNext).ad);
    }

    @Test
    public void configurationErrorsAndEnabledUnits() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null context leaves the holder with the application, so start refuses it.
        assertEquals("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Iron Source.",
                awaitError(register(null, ALL).start()).getMessage());
        // An empty app_id counts as no key.
        assertEquals("No App Key for Iron Source", awaitError(register(activity, "{app_id: ''}").start()).getMessage());
        assertEquals("No Iron Source Ad Units Configured!", awaitError(register(activity, "{app_id: 'k'}").start()).getMessage());
        // Only units with an id are enabled.
        assertEquals(EnumSet.of(AdUnit.INTERSTITIAL), register(activity, "{app_id: 'k', interstitial_ad_unit_id: 'is'}").getEnabledAdUnits());
    }

    @Test
    public void loadErrorsShowErrorsAndConsent() throws Exception {
        IronSourceAdapter adapter = register(Robolectric.buildActivity(Activity.class).setup().get(), ALL);
        await(adapter.start());
        // Expected mapping, in order: 509 to NO_FILL and 520 to NETWORK_ERROR. Then 501, 502, 505,
        // 524, 526 and 527 to CONFIGURATION_ERROR, 508 to BAD_CREDENTIALS, and 510 and 999 to
        // UNKNOWN.
        int[] codes = {509, 520, 501, 502, 505, 524, 526, 527, 508, 510, 999};
        StringBuilder mapped = new StringBuilder();
        for (int code : codes) {
            IronSource.errorCode = code;
            mapped.append(fetch(adapter, CreativeType.STATIC).failure.reason).append(' ');
        }
        // repeat(6) builds the six CONFIGURATION_ERROR entries; every entry, the last one too,
        // ends in a space.
        assertEquals("NO_FILL NETWORK_ERROR " + "CONFIGURATION_ERROR ".repeat(6) + "BAD_CREDENTIALS UNKNOWN UNKNOWN ", mapped.toString());

        IronSource.errorCode = 0;
        assertTrue(fetch(adapter, CreativeType.INCENTIVIZED).success);
        // The error code is set after a successful fetch, so the show fails with the code in its
        // message while closeEvent stays open.
        IronSource.errorCode = 520;
        AdDisplay failed = show(adapter, AdUnit.INCENTIVIZED, CreativeType.INCENTIVIZED);
        assertEquals("ironSource error 520", await(failed.displayResult).error);
        assertFalse(failed.closeEvent.isDone());

        // 0 withholds consent and 1 grants it.
        adapter.setGdprConsent(0);
        assertFalse(IronSource.consent);
        adapter.setGdprConsent(1);
        assertTrue(IronSource.consent);
    }
}
