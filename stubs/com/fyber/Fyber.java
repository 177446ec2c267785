// Stand-in for the Fyber SDK, not the SDK: only the members this project calls.
package com.fyber;

import android.app.Activity;

public final class Fyber {

    /**
     * The SDK's version. Not final, so that a test can set an older version (the one switch);
     * callers read it when they run.
     */
    public static String RELEASE_VERSION_STRING = "8.22.0";

    /** The settings of the last start, or null before any start. */
    public static Settings settings;

    private final String appId;
    private final Activity activity;
    private String securityToken;

    private Fyber(String appId, Activity activity) {
        this.appId = appId;
        this.activity = activity;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId, activity);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public Settings start() {
        settings = new Settings(appId, securityToken, activity);
        return settings;
    }

    public static final class Settings {
        public final String appId;
        public final String securityToken;
        public final Activity activity;
        public boolean notifiesOnCompletion = true;
        public boolean notifiesOnReward = true;

        Settings(String appId, String securityToken, Activity activity) {
            this.appId = appId;
            this.securityToken = securityToken;
            this.activity = activity;
        }

        public Settings notifyUserOnCompletion(boolean notify) {
            notifiesOnCompletion = notify;
            return this;
        }

        public Settings notifyUserOnReward(boolean notify) {
            notifiesOnReward = notify;
            return this;
        }
    }
}
