/*
 * Tests InMobiAdapter with a scheduled executor that runs zero-delay work at once and keeps
 * delayed tasks in a map keyed by delay in milliseconds. Each timeout therefore runs only when a
 * test looks it up and runs it. The main executor logs every command before running it, so a test
 * can count main-thread work. Static InMobiInterstitial fields choose each request's outcome and
 * record the requests made. One test fetches and shows an interstitial; the other covers the
 * start-up error, load errors, the adapter's 30 s bound and the pipeline's timeout.
 */
package com.heyzap.sdk.vungle;

import static com.heyzap.TestSupport.await;
import static com.heyzap.TestSupport.awaitError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.MainThreadExecutor;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.InMobiInterstitial.Outcome;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class InMobiAdapterTest {
    // timeouts run when the test fires them
    private final Map<Long, Runnable> delayed = new HashMap<Long, Runnable>();
    /**
     * Commands handed to the main executor, in order.
     */
    private final List<Runnable> onMain = new ArrayList<Runnable>();

    @Before
    public void reset() {
        InMobiInterstitial.outcome = Outcome.FILL;
        InMobiInterstitial.requested.clear();
    }

    private InMobiAdapter register(String settings) throws Exception {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                if (delay == 0) {
                    return super.schedule(task, delay, unit);
                }
                // A later task with the same delay replaces the earlier one in the map.
                delayed.put(unit.toMillis(delay), task);
                // No future is returned for a held timeout.
                return null;
            }
        };
        MainThreadExecutor main = new MainThreadExecutor() {
            @Override
            public void execute(Runnable command) {
                onMain.add(command);
                super.execute(command);
            }
        };
        // The same executor fills both scheduled-executor roles.
        AvailabilityNotifier registry = new AvailabilityNotifier(
                new ActivityHolder(RuntimeEnvironment.getApplication()), main, executor, executor);
        registry.register(new InMobiAdapter(), new JSONObject(settings));
        return (InMobiAdapter) registry.getAdapter("inmobi");
    }

    private static Future<FetchResult> fetch(InMobiAdapter adapter) {
        return adapter.fetch(FetchOptions.builder("inmobi", CreativeType.STATIC, AuctionType.MONETIZATION).build());
    }

    private static void assertFailure(FetchFailureReason reason, String message, FetchResult result) {
        assertEquals(reason, result.failure.reason);
        assertEquals(message, result.failure.message);
    }

    @Test
    public void fetchesAndShowsAnInterstitial() throws Exception {
        // The placement id is given as a string and is expected back as the number 1234.
        InMobiAdapter adapter = register("{placement_id: '1234'}");
        Future<FetchResult> fetched = fetch(adapter);
        // Right after fetch no request has been made yet; it is one of the two main-thread
        // commands counted below.
        assertTrue(InMobiInterstitial.requested.isEmpty());
        assertTrue(await(fetched).success);

        InMobiInterstitial interstitial = InMobiInterstitial.requested.get(0);
        assertEquals(1234L, interstitial.request.placementId);
        // The request and the interstitial must both hold the very extras object the adapter
        // exposes.
        assertSame(InMobiAdapter.getExtras(), interstitial.request.extras);
        assertSame(InMobiAdapter.getExtras(), interstitial.extras);
        assertEquals(2, onMain.size()); // the request and the load

        AdKey key = new AdKey(AdUnit.INTERSTITIAL, null, null, null, EnumSet.of(CreativeType.STATIC));
        // Shown with no ShowParams or listener; display, click, close and finish are all expected
        // to complete.
        AdDisplay display = adapter.getCachedAd(key).show(null, null, key);
        assertTrue(await(display.displayResult).success);
        assertTrue(await(display.clickEvent));
        assertTrue(await(display.closeEvent));
        assertTrue(await(display.finishEvent));
    }

    @Test
    public void errorsAndTimeouts() throws Exception {
        // start fails because '{}' has no placement_id.
        assertEquals("InMobi placement_id missing or not a number.", awaitError(register("{}").start()).getMessage());
        InMobiAdapter adapter = register("{placement_id: '7'}");

        // Each outcome gives its own reason and message; only the request error names the
        // placement, 7.
        InMobiInterstitial.outcome = Outcome.REQUEST_ERROR;
        assertFailure(FetchFailureReason.NETWORK_ERROR, "Ad request failed for placement 7", await(fetch(adapter)));
        InMobiInterstitial.outcome = Outcome.NO_INTERSTITIAL;
        assertFailure(FetchFailureReason.UNKNOWN, "Interstitial not received", await(fetch(adapter)));
        InMobiInterstitial.outcome = Outcome.LOAD_ERROR;
        assertFailure(FetchFailureReason.UNKNOWN, "No ad to load", await(fetch(adapter)));

        // no answer: the 30 s bound, then the pipeline's timeout
        InMobiInterstitial.outcome = Outcome.NO_ANSWER;
        Future<FetchResult> request = fetch(adapter);
        // Running the queued main-thread work is not enough; with no answer the fetch stays open.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(request.isDone());
        // Runs the 30000 ms task the fetch scheduled, which fails the fetch with TIMEOUT.
        delayed.get(30000L).run();
        assertFailure(FetchFailureReason.TIMEOUT, "Timeout when retrieving interstitial", await(request));

        Future<FetchResult> pipeline = fetch(adapter);
        // Runs the pipeline's timeout task, which completes the future with a TimeoutException
        // error rather than a failed result.
        delayed.get(InMobiAdapter.FETCH_TIMEOUT_SECONDS * 1000L).run();
        assertTrue(awaitError(pipeline) instanceof TimeoutException);
    }
}
