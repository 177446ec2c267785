package com.heyzap.mediation.auction;

import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.mediation.config.waterfall.Waterfall;
import com.heyzap.sdk.ads.PMNAd;

/** One auction for an ad key, under the load rule that was found for it. */
public final class FetchRequest {
    public final AdKey key;
    public final LoadRule limits;
    /** Set once the waterfall is fetched. */
    public Waterfall waterfall;
    public AuctionAgent agent;
    public long startTime;
    /** Set when a programmatic (PMN) ad won the exchange step. */
    public PMNAd pmnAd;
    public String pmnFill;

    FetchRequest(AdKey key, LoadRule limits) {
        this.key = key;
        this.limits = limits;
    }

    /** How long the waterfall may run before the exchange step. */
    public int timeoutSeconds() {
        // Seconds, unlike the entries' timeoutMillis: tta 5 lets the waterfall run 5 s.
        return limits.tta;
    }
}
