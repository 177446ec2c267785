package com.heyzap.mediation.config;

import com.heyzap.common.concurrency.Future;
import com.heyzap.mediation.config.waterfall.Waterfall;

/** Where auctions get their waterfall from: a future that the configuration's loader completes. */
public final class MediationConfig {
    private final Future<Waterfall> waterfall;

    public MediationConfig(Future<Waterfall> waterfall) {
        this.waterfall = waterfall;
    }

    /**
     * Every call returns the same future, so all auctions share one waterfall fetch.
     */
    public Future<Waterfall> fetchWaterfall() {
        return waterfall;
    }
}
