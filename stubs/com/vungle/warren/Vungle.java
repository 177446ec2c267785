// Stand-in for the Vungle SDK (not the SDK): only the members this project calls.
package com.vungle.warren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Init and load answer at once on their callbacks; a play runs start then end (watched to the
 * end, no click). What it was asked is kept for tests; {@link #error} is the one switch: when set,
 * init, load and play answer with it.
 */
public final class Vungle {
    public static Throwable error;

    public static String appId;
    public static Context context;
    public static final List<String> loaded = new ArrayList<String>();
    public static final List<String> played = new ArrayList<String>();
    public static final List<Consent> consents = new ArrayList<Consent>();

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        Vungle.appId = appId;
        Vungle.context = context;
        if (error != null) {
            callback.onError(error);
            return;
        }
        callback.onSuccess();
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        loaded.add(placementId);
        if (error != null) {
            callback.onError(placementId, error);
            return;
        }
        callback.onAdLoad(placementId);
    }

    /**
     * Ignores config here, unlike the real SDK, which applies its settings such as muting.
     */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        played.add(placementId);
        if (error != null) {
            callback.onError(placementId, error);
            return;
        }
        callback.onAdStart(placementId);
        callback.onAdEnd(placementId, true, false);
    }

    public static void updateConsentStatus(Consent consent, String consentMessageVersion) {
        consents.add(consent);
    }

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }
}
