/*
 * Groups the futures through which one shown ad reports its outcome, click, close, finish and
 * reward, each completed once, together with its impression data and two mutable numbers.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.common.concurrency.Future;

/** The events of one shown ad. */
public final class AdDisplay {
    public final Future<DisplayResult> displayResult = Future.create();
    public final Future<Boolean> clickEvent = Future.create();
    public final Future<Boolean> closeEvent = Future.create();
    public final Future<Boolean> finishEvent = Future.create();
    public final Future<Boolean> incentiveResult = Future.create();
    public final boolean preloaded;
    public final MediationAdImpressionData impressionData;
    public int timeoutSeconds;
    public int statusCode;

    public AdDisplay(boolean preloaded, MediationAdImpressionData impressionData) {
        this.preloaded = preloaded;
        this.impressionData = impressionData;
    }

    /**
     * A display built this way is not preloaded.
     */
    public AdDisplay(MediationAdImpressionData impressionData) {
        this(false, impressionData);
    }
}
