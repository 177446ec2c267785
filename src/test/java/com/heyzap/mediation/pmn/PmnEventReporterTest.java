/*
 * Drives PmnEventReporter under Robolectric and checks what reaches h.sent. Each fire method must
 * add exactly one entry carrying its event, response data, placement id and optional message. The
 * delayed show check must report a show failure only when, once its delay ends, the ActivityHolder
 * does not point at an activity of an expected class. The main looper only advances through after,
 * so a delayed check runs only when a test lets time pass. h.sent is cleared before each test, so
 * indexes count from zero.
 */
package com.heyzap.mediation.pmn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.inneractive.sdk.f.g;
import com.fyber.inneractive.sdk.f.h;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.sdk.ads.PMNAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PmnEventReporterTest {
    /**
     * The shared ad. Its iaResponseData is what every fire method except fireParseFail is expected
     * to pass on.
     */
    private final PMNAd ad = new PMNAd("tapjoy", new com.fyber.inneractive.sdk.i.g());

    @Before
    public void reset() {
        h.sent.clear();
    }

    /**
     * Runs the main-looper tasks that fall due within the given milliseconds; a pending check can
     * only be seen to fire through this.
     */
    private static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachEventIsSentWithItsDataAndParams() {
        com.fyber.inneractive.sdk.i.g parsed = new com.fyber.inneractive.sdk.i.g();
        PmnEventReporter.fireParseFail(parsed, "p", "bad");
        PmnEventReporter.fireFillFromServer(ad, "p");
        PmnEventReporter.fireRequestNetwork(ad, "p");
        PmnEventReporter.fireLoadFailed(ad, "p", "m");
        PmnEventReporter.fireLoadSucceeded(ad, "p");
        PmnEventReporter.fireShowRequested(ad, "p");
        PmnEventReporter.fireLoadFailedSdk(ad, "p", "m");
        PmnEventReporter.fireShowFailed(ad, "p", "m");
        PmnEventReporter.fireShowSucceeded(ad, "p");

        g[] events = g.values(); // in the order fired above
        // Only parse-fail, both load failures and show failure carry a message; for the rest no
        // message key is expected, so get returns null.
        String[] messages = {"bad", null, null, "m", null, null, "m", "m", null};
        assertEquals(events.length, h.sent.size());
        for (int i = 0; i < events.length; i++) {
            h.a sent = h.sent.get(i);
            Map<String, Object> params = sent.params.get(0).values;
            assertEquals(events[i], sent.event);
            // Index 0 is the parse failure, which carries the response object it was given rather
            // than the ad's.
            assertEquals(i == 0 ? parsed : ad.iaResponseData, sent.responseData);
            assertEquals("p", params.get("placementId"));
            assertEquals(messages[i], params.get("message"));
        }
    }

    @Test
    public void pendingCheckFiresShowFailedOnlyWithoutAnExpectedActivity() {
        List<String> expected = Collections.singletonList("android.app.Activity");
        ActivityHolder shown = new ActivityHolder(Robolectric.buildActivity(Activity.class).setup().get());
        ActivityHolder none = new ActivityHolder(RuntimeEnvironment.getApplication());

        // none holds the application rather than an activity, so no expected class can match.
        PmnEventReporter.schedulePendingCheck(ad, "p", none, expected);
        // At 2499 ms the check is still pending; the one further millisecond reaches 2500 and
        // fires it.
        after(2499);
        assertEquals(0, h.sent.size());
        after(1);
        assertEquals(1, h.sent.size());
        assertEquals(g.PMN_EVENT_AD_SHOW_FAILED, h.sent.get(0).event);
        // The message names the network that was passed to the PMNAd constructor.
        assertEquals("Network tapjoy failed to load activity", h.sent.get(0).params.get(0).values.get("message"));

        // an expected activity on screen: nothing; another one: show-failed
        PmnEventReporter.schedulePendingCheck(ad, "p", shown, expected);
        after(2500);
        assertEquals(1, h.sent.size());
        PmnEventReporter.schedulePendingCheck(ad, "p", shown, Collections.singletonList("com.tapjoy.TJAdUnitActivity"));
        after(2500);
        assertEquals(2, h.sent.size());

        // a newer check replaces the older; a cancelled one never fires
        PmnEventReporter.schedulePendingCheck(ad, "p", none, expected);
        PmnEventReporter.schedulePendingCheck(ad, "p", shown, expected);
        // Only the second check is left, and it sees an expected activity on screen, so nothing is
        // sent.
        after(2500);
        PmnEventReporter.schedulePendingCheck(ad, "p", none, expected);
        // Cancelling drops the check scheduled just above before its 2500 ms pass.
        PmnEventReporter.cancelPendingCheck();
        after(2500);
        assertEquals(2, h.sent.size());

        // the holder follows the screen: an expected activity resumed within the 2.5 s
        ActivityController<AdActivity> next = Robolectric.buildActivity(AdActivity.class).create();
        // The expected class name belongs to an activity that is created but not yet started or
        // resumed.
        PmnEventReporter.schedulePendingCheck(ad, "p", shown, Collections.singletonList(next.get().getLocalClassName()));
        after(1000);
        next.start().resume();
        after(1500);
        // When the check runs at 2500 ms, the holder already points at the resumed AdActivity, so
        // the count stays at 2.
        assertEquals(2, h.sent.size());
    }

    /**
     * A separate class so that its name cannot match the plain Activity held in shown.
     */
    public static class AdActivity extends Activity {
    }
}
