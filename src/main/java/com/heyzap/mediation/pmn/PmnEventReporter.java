/*
 * Sends ad lifecycle events. Each fire method builds a map holding placementId, plus a message for
 * failures, and passes it with the ad's response data to sendEvent. It also runs a delayed check
 * on the main thread: schedulePendingCheck queues one message, replacing any earlier one, and 2500
 * ms later the handler compares the current activity's local class name with the expected names.
 * If the name is not among them, it reports a show failure. cancelPendingCheck drops a queued
 * check before it runs.
 */
package com.heyzap.mediation.pmn;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fyber.inneractive.sdk.f.h;
import com.fyber.inneractive.sdk.i.g;
import com.fyber.inneractive.sdk.util.o;
import com.heyzap.internal.ActivityHolder;
import com.heyzap.internal.Logger;
import com.heyzap.sdk.ads.PMNAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PmnEventReporter {

    /**
     * Unlike the other fire methods, this one takes the response data directly rather than reading
     * it from a PMNAd.
     */
    public static void fireParseFail(g iaResponseData, String placementId, String message) {
        Logger.debug(String.format("Firing SDK_Event 80 , placementId=%s, errorMessage= %s", placementId, message));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        params.put("message", message);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_PMN_PARSE_FAIL, iaResponseData, params);
    }

    public static void fireFillFromServer(PMNAd ad, String placementId) {
        Logger.debug(String.format("Firing SDK_Event 81 , placementId=%s", placementId));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_FILL_FROM_SERVER_AFTER_PARSER_VALIDATION, ad.iaResponseData, params);
    }

    public static void fireRequestNetwork(PMNAd ad, String placementId) {
        Logger.debug(String.format("Firing SDK_Event 82 , placementId=%s", placementId));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_REQUEST_NETWORK_TO_LOAD_AD, ad.iaResponseData, params);
    }

    /**
     * fireLoadFailed, fireLoadFailedSdk and fireShowFailed each add a message entry next to
     * placementId; they differ only in the event constant they send.
     */
    public static void fireLoadFailed(PMNAd ad, String placementId, String message) {
        Logger.debug(String.format("Firing SDK_Event 83 , placementId=%s, errorMessage= %s", placementId, message));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        params.put("message", message);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_AD_LOAD_FAILED, ad.iaResponseData, params);
    }

    public static void fireLoadSucceeded(PMNAd ad, String placementId) {
        Logger.debug(String.format("Firing SDK_Event 84 , placementId=%s", placementId));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_AD_LOAD_SUCSSES, ad.iaResponseData, params);
    }

    public static void fireShowRequested(PMNAd ad, String placementId) {
        Logger.debug(String.format("Firing SDK_Event 85 , placementId=%s", placementId));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_AD_SHOW_REQUESTED, ad.iaResponseData, params);
    }

    public static void fireLoadFailedSdk(PMNAd ad, String placementId, String message) {
        Logger.debug(String.format("Firing SDK_Event 86 , placementId=%s, errorMessage= %s", placementId, message));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        params.put("message", message);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_AD_LOAD_FAILED_SDK, ad.iaResponseData, params);
    }

    /**
     * PendingCheckHandler also calls this when the expected activity is not in front, with a
     * message naming the ad's pmnId.
     */
    public static void fireShowFailed(PMNAd ad, String placementId, String message) {
        Logger.debug(String.format("Firing SDK_Event 87 , placementId = %s, errorMessage = %s", placementId, message));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        params.put("message", message);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_AD_SHOW_FAILED, ad.iaResponseData, params);
    }

    public static void fireShowSucceeded(PMNAd ad, String placementId) {
        Logger.debug(String.format("Firing SDK_Event 88 , placementId=%s", placementId));
        Map<String, Object> params = new HashMap<>();
        params.put("placementId", placementId);
        sendEvent(com.fyber.inneractive.sdk.f.g.PMN_EVENT_AD_SHOW_SUCSSES, ad.iaResponseData, params);
    }

    /**
     * Copies every params entry, one key at a time, into the parameter object, attaches it to the
     * builder made from the event and response data, and calls builder.a() last, after the
     * parameters are set.
     */
    private static void sendEvent(com.fyber.inneractive.sdk.f.g event, g responseData, Map<String, Object> params) {
        h.a builder = new h.a(event, null, responseData);

        h.b eventParams = new h.b();
        for (String key : params.keySet()) {
            eventParams.a(key, params.get(key));
        }

        builder.a(eventParams);
        builder.a();
    }


    /**
     * Removes any queued message with code 12345, the code schedulePendingCheck uses, so a
     * scheduled check does not run; a check that is already running is not affected.
     */
    public static void cancelPendingCheck() {
        handler.removeMessages(12345);
    }

    public static void schedulePendingCheck(PMNAd ad, String placementId, ActivityHolder activityHolder, List<String> activityNames) {
        // Clearing first keeps at most one check queued, so scheduling for a second ad drops the
        // first ad's check.
        handler.removeMessages(12345);
        Message msg = Message.obtain();
        msg.what = 12345;
        msg.obj = new PendingCheck(ad, placementId, activityHolder, activityNames);
        // The delay is in milliseconds, so the check runs 2500 ms later on the main looper.
        handler.sendMessageDelayed(msg, 2500);
    }

    /**
     * Carries everything the delayed check needs from schedulePendingCheck to handleMessage
     * through Message.obj.
     */
    private final static class PendingCheck {
        private final List<String> activities;
        private final ActivityHolder activity;
        private final PMNAd ad;
        private final String placementId;

        private PendingCheck(PMNAd ad, String placementId, ActivityHolder activityHolder, List<String> activityNames) {
            this.ad = ad;
            this.placementId = placementId;
            this.activities = activityNames;
            this.activity = activityHolder;
        }
    }

    /**
     * Bound to the main looper in its constructor, so handleMessage runs on the main thread
     * whichever thread schedules the check.
     */
    private static Handler handler = new PendingCheckHandler();

    public final static class PendingCheckHandler extends Handler {
        private PendingCheckHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Only messages with the pending-check code carry a PendingCheck in obj, so any other
            // code returns before the cast.
            if (message.what != 12345) {
                return;
            }
            PendingCheck msg = (PendingCheck) message.obj;
            // A null result from o.a ends the check without firing any event.
            ActivityHolder activityHolder = o.a(msg.activity);
            if (activityHolder == null)
                return;
            PendingCheck pendingCheck = new PendingCheck(msg.ad, msg.placementId, activityHolder, msg.activities);

            // A null activity leaves isActivityShown false, so the check reports a failure.
            // Example: with expected names ["FooActivity"] and a current local class name of
            // "MainActivity", contains gives false and fireShowFailed is sent with "Network
            // <pmnId> failed to load activity".
            boolean isActivityShown = false;
            String currentPmnActivityName = "";
            if (pendingCheck.activity.activity != null) {
                currentPmnActivityName = pendingCheck.activity.activity.getLocalClassName();
                isActivityShown = pendingCheck.activities.contains(currentPmnActivityName);
            }
            Logger.debug("Current pmn activity name : " + currentPmnActivityName + "isActivityShown " + isActivityShown);
            if (!isActivityShown)
                fireShowFailed(pendingCheck.ad, pendingCheck.placementId, "Network " + pendingCheck.ad.pmnId + " failed to load activity");
        }
    }
}
