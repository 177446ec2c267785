package com.heyzap.mediation.config.waterfall;

import com.heyzap.internal.Constants;

/** One network of the waterfall: what it is asked for, how long it may take and the load it adds. */
public final class WaterfallEntry {
    public final String id;
    public final double score;
    public final String network;
    public final Constants.CreativeType creativeType;
    /**
     * Milliseconds, passed unchanged as the fetch timeout.
     */
    public final long timeoutMillis;
    public final double load;

    public WaterfallEntry(String id, double score, String network, Constants.CreativeType creativeType, long timeoutMillis, double load) {
        this.id = id;
        this.score = score;
        this.network = network;
        this.creativeType = creativeType;
        this.timeoutMillis = timeoutMillis;
        this.load = load;
    }

    /** Networks whose name ends in "cross_promo" run cross-promotion auctions. */
    public Constants.AuctionType getAuctionType() {
        // Case-sensitive suffix test: "foo_cross_promo" gives CROSS_PROMO, while "cross_promo_foo"
        // gives MONETIZATION.
        return network.endsWith("cross_promo") ? Constants.AuctionType.CROSS_PROMO : Constants.AuctionType.MONETIZATION;
    }

    @Override
    public String toString() {
        // Leaves out score, timeout and load.
        return "WaterfallEntry(" + id + ", " + network + ", " + creativeType + ")";
    }
}
