package com.heyzap.mediation.config.waterfall;

import java.util.List;

/** The networks to try in order, and whether interstitials may be video. */
public final class Waterfall {
    /**
     * Held as passed, not copied; ExchangeFetchTrigger scans it in this order.
     */
    public final List<WaterfallEntry> entries;
    /** The lowest Android API level on which interstitials may be video. */
    public final int videoConfig;
    public final boolean videoEnabled;

    public Waterfall(List<WaterfallEntry> entries, int videoConfig, boolean videoEnabled) {
        this.entries = entries;
        this.videoConfig = videoConfig;
        this.videoEnabled = videoEnabled;
    }
}
