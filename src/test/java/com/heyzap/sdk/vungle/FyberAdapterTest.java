/*
 * Exercises FyberAdapter through an AvailabilityNotifier whose executors are all one Clock, so the
 * adapter's six-second init stays pending until a test calls passDelay. Static fields on
 * Requester, InterstitialAd, VirtualCurrencyRequester and User steer each outcome and are reset in
 * setUp. Tests fetch by creative type, show through ShowParams on a real Robolectric activity, and
 * drive the ad's callbacks or the wrapper activities by hand. Together they check several
 * behaviours: a second fetch for a shown interstitial or rewarded ad waits until the shown one
 * frees its slot; failures free that slot at once; virtual-currency errors map to the expected
 * types; and only SDK versions from 8.21.0 receive consent.
 */
package com.heyzap.sdk.vungle;

import static com.heyzap.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.interstitials.InterstitialAd;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.requesters.Requester;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.user.User;
import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.TaskQueue;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.mediation.adapter.NetworkAdapter.CachedAd;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.sdk.ads.FyberOfferWallWrapperActivity;
import com.heyzap.sdk.ads.FyberRewardedWrapperActivity;
import com.heyzap.sdk.ads.OfferWall;
import com.heyzap.sdk.ads.OfferWall.VirtualCurrencyErrorResponse.ErrorType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FyberAdapterTest {
    /** Keeps the delayed tasks (the 6 s init) until the test passes the delay. */
    static final class Clock extends ScheduledThreadPoolExecutor {
        /**
         * Delayed tasks in the order they were scheduled; passDelay runs the oldest.
         */
        final List<Runnable> delayed = new ArrayList<Runnable>();

        Clock() {
            super(1);
        }

        /**
         * Zero-delay work runs on the pool thread at once. Any other delay must be exactly six
         * seconds, otherwise the assertion fails inside the adapter's own call.
         */
        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            if (delay == 0) {
                return super.schedule(task, delay, unit);
            }
            assertEquals(6, unit.toSeconds(delay));
            delayed.add(task);
            // A held task has no future, so any caller keeping the returned value gets null.
            return null;
        }

        void passDelay() {
            // remove(0) throws IndexOutOfBoundsException when nothing is held, so a test calls
            // this only while a delayed task is waiting.
            super.execute(delayed.remove(0));
        }
    }

    /**
     * One Clock stands in for all three executors given to AvailabilityNotifier, so their work
     * shares its single pool thread.
     */
    private final Clock clock = new Clock();
    private Activity activity;
    private FyberAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // These are static, so state from one test would otherwise leak into the next.
        Requester.answer = Requester.Answer.AD;
        Requester.requests.clear();
        InterstitialAd.showError = null;
        VirtualCurrencyRequester.serverError = null;
        User.gdprConsent = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = register();
    }

    private FyberAdapter register() throws Exception {
        AvailabilityNotifier registry = new AvailabilityNotifier(new ActivityHolder(activity), clock, clock, clock);
        registry.register(new FyberAdapter(), new JSONObject("{app_id: 'a', security_token: 't'}"));
        // Looks the adapter up by fyber_exchange, the same network name the fetch options use.
        return (FyberAdapter) registry.getAdapter("fyber_exchange");
    }

    private Future<FetchResult> fetch(CreativeType type) {
        return adapter.fetch(FetchOptions.builder("fyber_exchange", type, AuctionType.MONETIZATION).build());
    }

    /**
     * Fails the test unless the fetch succeeds, then returns its cached ad.
     */
    private CachedAd fetched(CreativeType type) {
        FetchResult result = await(fetch(type));
        assertTrue(result.success);
        return result.ad;
    }

    private AdDisplay show(CachedAd ad, OfferWall.OfferWallOptions options) {
        return ad.show(new ShowParams(activity, null, null, options), null, null);
    }

    @Test
    public void fetchesAfterTheInitDelayAndShowsAnInterstitial() {
        Future<FetchResult> first = fetch(CreativeType.STATIC);
        // The init has not run yet, so the fetch stays open until passDelay.
        assertFalse(first.isDone());
        clock.passDelay();
        assertTrue(await(first).success);

        // Made while the first interstitial is cached, this fetch stays open until that ad closes.
        Future<FetchResult> second = fetch(CreativeType.STATIC);
        AdKey key = new AdKey(AdUnit.INTERSTITIAL, null, null, null, EnumSet.of(CreativeType.STATIC));
        // The cached ad is looked up by key and cast so the test can call its interstitial
        // callbacks directly.
        FyberAdapter.InterstitialAdWrapper ad = (FyberAdapter.InterstitialAdWrapper) adapter.getCachedAd(key);
        AdDisplay display = show(ad, null);
        assertTrue(await(display.displayResult).success);
        ad.onAdClicked(ad.interstitialAd);
        assertTrue(await(display.clickEvent));
        // A click does not free the slot; only the close below does.
        assertFalse(second.isDone());
        ad.onAdClosed(ad.interstitialAd, null);
        assertTrue(await(display.closeEvent));

        // The slot is free again; an error after the ad was shown closes it.
        ad = (FyberAdapter.InterstitialAdWrapper) await(second).ad;
        display = show(ad, null);
        // An error after display completes closeEvent just as a close would.
        ad.onAdError(ad.interstitialAd, "broke");
        assertTrue(await(display.closeEvent));

        // With a show error the display fails and closeEvent stays open. The next fetch still
        // succeeds, so the failed show freed its slot.
        InterstitialAd.showError = "cannot show";
        display = show(fetched(CreativeType.STATIC), null);
        assertEquals("cannot show", await(display.displayResult).error);
        assertFalse(display.closeEvent.isDone());
        assertTrue(await(fetch(CreativeType.STATIC)).success);
    }

    @Test
    public void aFetchTakesTheIdleInitQueueAtOnceAndFreesItWithItsResult() throws Exception {
        // initTask is private, so it is read by reflection.
        Field field = FyberAdapter.class.getDeclaredField("initTask");
        field.setAccessible(true);
        clock.passDelay();
        assertTrue(await(fetch(CreativeType.STATIC)).success);
        // Waiting on an empty task drains any work already queued on the single pool thread before
        // the queue is checked.
        clock.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // A new enqueue that is done at once shows the fetch released the init queue.
        assertTrue(((TaskQueue) field.get(adapter)).enqueue().isDone());
    }

    @Test
    public void failedFetchesFreeTheirSlotAndOfferWallsAndOtherTypesNeverWait() {
        clock.passDelay();
        // NOT_AVAILABLE maps to NO_FILL, and REQUEST_ERROR maps to INTERNAL.
        Requester.answer = Requester.Answer.NOT_AVAILABLE;
        assertEquals(FetchFailureReason.NO_FILL, await(fetch(CreativeType.INCENTIVIZED)).failure.reason);
        Requester.answer = Requester.Answer.REQUEST_ERROR;
        assertEquals(FetchFailureReason.INTERNAL, await(fetch(CreativeType.INCENTIVIZED)).failure.reason);
        Requester.answer = Requester.Answer.AD;
        fetched(CreativeType.INCENTIVIZED);
        // A second rewarded fetch made while the first rewarded ad is cached; it is still open at
        // the end of the test.
        Future<FetchResult> waiting = fetch(CreativeType.INCENTIVIZED);

        // Two offer-wall fetches in a row both succeed, so offer walls hold no slot.
        fetched(CreativeType.OFFERWALL);
        fetched(CreativeType.OFFERWALL);
        // VIDEO is refused with CONFIGURATION_ERROR without waiting.
        assertEquals(FetchFailureReason.CONFIGURATION_ERROR, await(fetch(CreativeType.VIDEO)).failure.reason);
        assertFalse(waiting.isDone());
        // Five requests: two failed and one successful rewarded fetch, plus two offer walls. The
        // waiting fetch and the VIDEO fetch made none.
        assertEquals(5, Requester.requests.size());
    }

    /**
     * Takes the intent the ad started from the host activity and checks it targets the expected
     * wrapper and carries ad_format. It then builds that wrapper from the same intent.
     */
    private ShadowActivity wrapper(Class<? extends Activity> type) {
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasExtra("ad_format"));
        return shadowOf(Robolectric.buildActivity(type, launch).setup().get());
    }

    /**
     * Answers the activity the wrapper started for result with the given code, standing in for the
     * ad screen finishing.
     */
    private static void finish(ShadowActivity wrapper, int resultCode) {
        ShadowActivity.IntentForResult started = wrapper.getNextStartedActivityForResult();
        assertTrue(started.intent.hasExtra("ad_format"));
        wrapper.receiveResult(started.intent, resultCode, null);
    }

    @Test
    public void rewardedVideosShowThroughTheirWrapper() {
        clock.passDelay();
        AdDisplay display = show(fetched(CreativeType.INCENTIVIZED), null);
        // Fetched while the ad is on screen, so it waits for the close.
        Future<FetchResult> next = fetch(CreativeType.INCENTIVIZED);
        ShadowActivity wrapper = wrapper(FyberRewardedWrapperActivity.class);
        assertTrue(await(display.displayResult).success);
        assertFalse(next.isDone());
        // RESULT_OK yields a true incentive result and closes the display.
        finish(wrapper, Activity.RESULT_OK);
        assertTrue(await(display.incentiveResult));
        assertTrue(await(display.closeEvent));

        display = show(await(next).ad, null);
        next = fetch(CreativeType.INCENTIVIZED);
        // RESULT_CANCELED yields a false incentive result.
        finish(wrapper(FyberRewardedWrapperActivity.class), Activity.RESULT_CANCELED);
        assertFalse(await(display.incentiveResult));

        display = show(await(next).ad, null);
        // With Robolectric's activity checks switched on, the test expects the wrapper launch to
        // count as failed, so displayResult is unsuccessful.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        wrapper(FyberRewardedWrapperActivity.class);
        assertFalse(await(display.displayResult).success);
        // The failed show freed the slot, so a new rewarded fetch succeeds at once.
        assertTrue(await(fetch(CreativeType.INCENTIVIZED)).success);
    }

    @Test
    public void offerWallShowsThroughItsWrapper() {
        clock.passDelay();
        OfferWall.OfferWallOptions options = new OfferWall.OfferWallOptions();
        options.closeOnRedirect = true;
        AdDisplay display = show(fetched(CreativeType.OFFERWALL), options);
        // closeOnRedirect reaches the wrapper intent as EXTRA_SHOULD_CLOSE_ON_REDIRECT_KEY. peek
        // leaves the intent in place for wrapper to take.
        assertTrue(shadowOf(activity).peekNextStartedActivity().getBooleanExtra("EXTRA_SHOULD_CLOSE_ON_REDIRECT_KEY", false));
        ShadowActivity wrapper = wrapper(FyberOfferWallWrapperActivity.class);
        assertTrue(await(display.displayResult).success);
        finish(wrapper, Activity.RESULT_OK);
        assertTrue(await(display.closeEvent));

        display = show(fetched(CreativeType.OFFERWALL), null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        wrapper(FyberOfferWallWrapperActivity.class);
        assertFalse(await(display.displayResult).success);
    }

    /**
     * Both callbacks complete one Future, so the result is whichever response type arrived. While
     * the init is still held, the answer must wait for passDelay.
     */
    private Object currency(String currencyId) {
        final Future<Object> answer = Future.create();
        adapter.requestVirtualCurrency(new OfferWall.VirtualCurrencyCallback() {
            @Override
            public void onSuccess(OfferWall.VirtualCurrencyResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(OfferWall.VirtualCurrencyErrorResponse response) {
                answer.set(response);
            }
        }, currencyId);
        if (!clock.delayed.isEmpty()) {
            assertFalse(answer.isDone());
            clock.passDelay();
        }
        return await(answer);
    }

    private ErrorType currencyError() {
        return ((OfferWall.VirtualCurrencyErrorResponse) currency(null)).errorType;
    }

    @Test
    public void virtualCurrencyWaitsForInitAndMapsErrors() {
        assertEquals("gems", ((OfferWall.VirtualCurrencyResponse) currency("gems")).currencyId);
        for (VirtualCurrencyErrorResponse.Error error : VirtualCurrencyErrorResponse.Error.values()) {
            VirtualCurrencyRequester.serverError = error;
            // Each server error keeps its name as an ErrorType, except ERROR_UNKNOWN, which
            // becomes ERROR_OTHER.
            String expected = error == VirtualCurrencyErrorResponse.Error.ERROR_UNKNOWN ? "ERROR_OTHER" : error.name();
            assertEquals(expected, currencyError().name());
        }
        // A failed request gives ERROR_BAD_REQUEST instead.
        Requester.answer = Requester.Answer.REQUEST_ERROR;
        assertEquals(ErrorType.ERROR_BAD_REQUEST, currencyError());
    }

    @Test
    public void consentReachesTheSdkFromVersion8_21_0() throws Exception {
        String version = Fyber.RELEASE_VERSION_STRING;
        try {
            // Below 8.21.0 the consent does not reach User.
            Fyber.RELEASE_VERSION_STRING = "8.20.9";
            adapter.setGdprConsent(1);
            assertNull(User.gdprConsent);

            Fyber.RELEASE_VERSION_STRING = "8.21.0";
            // The adapter is registered again under the new version before consent is set.
            adapter = register();
            adapter.setGdprConsent(1);
            assertTrue(User.gdprConsent);
            // -1 leaves the earlier true consent in place.
            adapter.setGdprConsent(-1);
            assertTrue(User.gdprConsent);
        } finally {
            // The version field is static, so it is restored for later tests.
            Fyber.RELEASE_VERSION_STRING = version;
        }
    }
}
