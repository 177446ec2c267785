package com.heyzap.mediation.agent;

import android.os.Build;

/** The device policy auction agents follow. */
public final class AgentFactory {

    /** Whether interstitials may be video on this device, given the waterfall's lowest API level for video. */
    public boolean allowsVideo(int videoConfig) {
        // Equal levels allow video: with videoConfig 21, a device on API 21 may show it.
        return Build.VERSION.SDK_INT >= videoConfig;
    }
}
