// Stand-in for the Tapjoy SDK, not the SDK: only the members this project calls.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public final class Tapjoy {
    /** Test switch: when true, connect answers with a failure. */
    public static boolean connectFails;
    /** The user token the SDK hands out; null until one is there. */
    public static String userToken;

    public static Context context;
    public static String sdkKey;
    public static Hashtable connectFlags;
    public static boolean connected;
    public static Activity activity;
    public static String userConsent;
    public static boolean debugEnabled;
    public static TJVideoListener videoListener;

    private Tapjoy() {
    }

    public static String getVersion() {
        return "12.0.0";
    }

    /**
     * Answers at once on the calling thread, unlike the real SDK, which connects over the network
     * first.
     */
    public static void connect(Context context, String sdkKey, Hashtable flags, TJConnectListener listener) {
        Tapjoy.context = context;
        Tapjoy.sdkKey = sdkKey;
        Tapjoy.connectFlags = flags;
        if (connectFails) {
            listener.onConnectFailure();
            return;
        }
        connected = true;
        listener.onConnectSuccess();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getUserToken() {
        return userToken;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    public static void setUserConsent(String consent) {
        userConsent = consent;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
