/*
 * Tests MoPubAdapter under Robolectric with activities built from resource qualifiers, so the
 * window height and screen size are set per call. These steer which ad-unit ids and banner sizes
 * the adapter uses. register keeps the ActivityHolder in a field, so a test can swap the activity
 * between fetches. Static fields on MoPub, MoPubInterstitial, MoPubView and MoPubRewardedVideos
 * inject load errors, hold callbacks and record created ads; they are reset before each test. show
 * first waits for availability, then shows the cached ad with ShowParams for the holder's current
 * activity.
 */
package com.heyzap.sdk.vungle;

import static com.heyzap.TestSupport.await;
import static com.heyzap.TestSupport.awaitError;
import static com.heyzap.internal.Constants.CreativeType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.heyzap.common.banner.BannerWrapper;
import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.MainThreadExecutor;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.TestSupport;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.sdk.ads.HeyzapAds.BannerOptions;
import com.heyzap.sdk.ads.HeyzapAds.CreativeSize;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class MoPubAdapterTest {
    /**
     * Kept so tests can change the activity after registration.
     */
    private ActivityHolder holder;
    private MoPubAdapter adapter;

    @Before
    public void reset() {
        MoPub.loadError = null;
        MoPubInterstitial.created.clear();
        MoPubView.created.clear();
        MoPubRewardedVideos.loaded.clear();
        MoPubRewardedVideos.shown.clear();
        MoPubRewardedVideos.hold = false;
    }

    private static Activity activity(String qualifiers) {
        // Qualifiers are set before the activity is built so that it takes that configuration.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void register(Context context, String settings) throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        holder = new ActivityHolder(context);
        AvailabilityNotifier registry = new AvailabilityNotifier(holder, new MainThreadExecutor(), executor, executor);
        registry.register(new MoPubAdapter(), new JSONObject(settings));
        adapter = (MoPubAdapter) registry.getAdapter("mopub");
    }

    private static FetchOptions options(CreativeType type) {
        return FetchOptions.builder("mopub", type, AuctionType.MONETIZATION).build();
    }

    private FetchResult fetch(CreativeType type) {
        return await(adapter.fetch(options(type)));
    }

    private AdDisplay show(CreativeType type, BannerOptions bannerOptions) {
        // STATIC shows as an interstitial; every other type must share its name with an AdUnit
        // constant.
        AdUnit unit = type == STATIC ? AdUnit.INTERSTITIAL : AdUnit.valueOf(type.name());
        AdKey key = new AdKey(unit, null, null, null, EnumSet.of(type));
        // awaitAvailability resolves to the cached ad, which is shown in the holder's current
        // activity.
        return await(adapter.awaitAvailability(options(type))).ad.show(new ShowParams(holder.activity, key, bannerOptions, null), null, key);
    }

    @Test
    public void startsFetchesAndShowsAnInterstitial() throws Exception {
        register(activity("h600dp"), "{interstitial_ad_unit_id: 'i', incentivized_ad_unit_id: 'r', banner_ad_unit_id: 'b'}");
        // Registration already hands the rewarded-video SDK the holder's activity.
        assertSame(holder.activity, MoPubRewardedVideos.initializedWith);
        assertTrue(await(adapter.awaitAvailability(options(BANNER))).success);

        assertTrue(fetch(STATIC).success);
        AdDisplay display = show(STATIC, null);
        assertTrue(await(display.displayResult).success);
        assertTrue(await(display.closeEvent));
        assertEquals("i", MoPubInterstitial.created.get(0).adUnitId);
        // The interstitial is destroyed once it closes.
        assertTrue(MoPubInterstitial.created.get(0).destroyed);
    }

    @Test
    public void configurationAndPlacementIdByWindowHeight() throws Exception {
        register(RuntimeEnvironment.getApplication(), "{interstitial_ad_unit_id: 'i'}");
        // An application context is not an Activity, so start fails with ConfigurationException.
        assertTrue(awaitError(adapter.start()) instanceof ConfigurationException);

        register(activity("h720dp"), "{interstitial_ad_unit_id: 'p', interstitial_ad_unit_id_tablet: 't', banner_ad_unit_id_tablet: 'b'}");
        // banner_ad_unit_id_tablet alone is enough to enable BANNER; with no incentivized id, that
        // unit stays off.
        assertEquals(EnumSet.of(AdUnit.INTERSTITIAL, AdUnit.BANNER), adapter.getEnabledAdUnits());
        fetch(STATIC);
        holder.setActivity(activity("h721dp"));
        fetch(STATIC);
        holder.setActivity(activity("h721dp-large"));
        fetch(STATIC);
        // Only the large 721dp window gets the tablet id t; the 720dp window and the 721dp window
        // that is not large keep p.
        assertEquals("p", MoPubInterstitial.created.get(0).adUnitId);
        assertEquals("p", MoPubInterstitial.created.get(1).adUnitId);
        assertEquals("t", MoPubInterstitial.created.get(2).adUnitId);

        // no id for the unit: fails at once, MoPub is not asked
        assertEquals("CONFIGURATION_ERROR", fetch(INCENTIVIZED).failure.reason.name());
        assertTrue(MoPubRewardedVideos.loaded.isEmpty());
    }

    @Test
    public void loadErrorsMapAndInterstitialNotReady() throws Exception {
        register(activity("h600dp"), "{interstitial_ad_unit_id: 'i', incentivized_ad_unit_id: 'r'}");
        // Each MoPub error code maps to a failure reason, and the failure message is the code's
        // name.
        String[][] codeToReason = {{"SERVER_ERROR", "REMOTE_ERROR"}, {"NETWORK_NO_FILL", "NO_FILL"}, {"NETWORK_TIMEOUT", "TIMEOUT"},
                {"NO_CONNECTION", "NETWORK_ERROR"}, {"ADAPTER_CONFIGURATION_ERROR", "BAD_CREDENTIALS"}, {"EXPIRED", "INTERNAL"}};
        for (int i = 0; i < codeToReason.length; i++) {
            MoPub.loadError = MoPubErrorCode.valueOf(codeToReason[i][0]);
            // Even indexes fetch interstitials and odd ones rewarded videos, so both load paths
            // are checked.
            FetchResult failed = fetch(i % 2 == 0 ? STATIC : INCENTIVIZED);
            assertEquals(codeToReason[i][1], failed.failure.reason.name());
            assertEquals(codeToReason[i][0], failed.failure.message);
        }

        MoPub.loadError = null;
        fetch(STATIC);
        // The static fetches at indexes 0, 2 and 4 created interstitials 0 to 2, so index 3 is the
        // one just fetched. Destroying it makes the show report NOT_READY.
        MoPubInterstitial.created.get(3).destroy();
        assertSame(DisplayResult.NOT_READY, await(show(STATIC, null).displayResult));
    }

    @Test
    public void rewardedFetchesShareAListenerAndShowTheLoadedId() throws Exception {
        register(activity("h600dp"), "{incentivized_ad_unit_id: 'r'}");
        assertTrue(fetch(INCENTIVIZED).success);
        AdDisplay display = show(INCENTIVIZED, null);
        // The rewarded show uses unit r.
        assertEquals("[r]", MoPubRewardedVideos.shown.toString());
        assertTrue(await(display.displayResult).success);
        assertTrue(await(display.incentiveResult));
        assertTrue(await(display.closeEvent));
        assertTrue(await(display.finishEvent));

        // a tablet turned past 720dp after the fetch shows the id it loaded
        holder.setActivity(activity("h600dp-large"));
        fetch(INCENTIVIZED);
        holder.setActivity(activity("h900dp-large"));
        assertTrue(await(show(INCENTIVIZED, null).displayResult).success);

        // a fetch made while another is pending shares it; the ad on screen keeps its callbacks
        // when a fetch is made meanwhile
        holder.setActivity(activity("h600dp"));
        MoPubRewardedVideos.hold = true;
        Future<FetchResult> pending = adapter.fetch(options(INCENTIVIZED));
        Future<FetchResult> second = adapter.fetch(options(INCENTIVIZED));
        // One load success resolves both pending fetches with the same ad.
        MoPubRewardedVideos.listener.onRewardedVideoLoadSuccess("r");
        assertSame(await(pending).ad, await(second).ad);
        AdDisplay onScreen = show(INCENTIVIZED, null);
        // This fetch is made while the rewarded ad is on screen.
        adapter.fetch(options(INCENTIVIZED));
        // An unrewarded completion gives a false incentive result, and the close still reaches the
        // shown display.
        MoPubRewardedVideos.listener.onRewardedVideoCompleted(null, new MoPubReward(false));
        MoPubRewardedVideos.listener.onRewardedVideoClosed("r");
        assertFalse(await(onScreen.incentiveResult));
        assertTrue(await(onScreen.closeEvent));
    }

    @Test
    public void bannerSizesLoadFailAndDestroy() throws Exception {
        // Every window here is xhdpi, so the heights differ only by window height and screen size.
        register(activity("h300dp-xhdpi"), "{banner_ad_unit_id: 'b'}");
        BannerOptions options = new BannerOptions();
        String[] windows = {"h900dp-large-xhdpi", "h900dp-xhdpi", "h600dp-xhdpi", "h300dp-xhdpi"};
        // Expected banner heights per window: the large 900dp window gets 180, the plain 900dp and
        // 600dp windows get 100, and the 300dp window gets 64.
        int[] heights = {180, 100, 100, 64};
        for (int i = 0; i < windows.length; i++) {
            holder.setActivity(activity(windows[i]));
            BannerWrapper banner = await(show(BANNER, options).displayResult).bannerWrapper;
            assertEquals(heights[i], banner.getHeight());
            // Without a container size the banner spans the decor view's width.
            assertEquals(holder.activity.getWindow().getDecorView().getWidth(), banner.getWidth());
        }

        // With a container of 300 by 101, the width becomes 300 and the height is expected to be
        // 102.
        options.setContainerViewSize(new CreativeSize(300, 101));
        BannerWrapper banner = await(show(BANNER, options).displayResult).bannerWrapper;
        assertEquals(300, banner.getWidth());
        assertEquals(102, banner.getHeight());
        // The loop created four banners, so this one is index 4.
        MoPubView view = MoPubView.created.get(4);
        assertEquals("b", view.adUnitId);
        ViewGroup container = (ViewGroup) banner.getView();
        assertSame(view, container.getChildAt(0));
        // The first destroy returns true, empties the container and destroys the view once. The
        // second returns false and does not destroy the view again.
        assertTrue(banner.destroy(true));
        assertEquals(0, container.getChildCount());
        assertFalse(banner.destroy(true));
        assertEquals(1, view.destroyCount);

        // A load error fails the banner display, with the code's name as the error.
        MoPub.loadError = MoPubErrorCode.NO_FILL;
        DisplayResult failed = await(show(BANNER, options).displayResult);
        assertFalse(failed.success);
        assertEquals("NO_FILL", failed.error);
    }
}
