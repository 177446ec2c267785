/*
 * Outcome of a show attempt: a success flag, error text, failure reason and impression data, built
 * through constructors that each fix which fields are set.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.common.banner.BannerWrapper;
import com.heyzap.internal.Constants;

/** Whether an ad was shown; a failure carries its error. */
public final class DisplayResult {
    public static final DisplayResult SUCCESS = new DisplayResult();
    public static final DisplayResult NOT_READY = new DisplayResult("Ad not ready", Constants.FetchFailureReason.NO_FILL);
    public static final DisplayResult NOT_SUPPORTED = new DisplayResult("Not supported", Constants.FetchFailureReason.CONFIGURATION_ERROR);

    public final boolean success;
    public final String error;
    public final Constants.FetchFailureReason reason;
    public final MediationAdImpressionData impressionData;
    /**
     * The only mutable field; every constructor leaves it null.
     */
    public BannerWrapper bannerWrapper;

    public DisplayResult() {
        this(true, null, null, null);
    }

    public DisplayResult(MediationAdImpressionData impressionData) {
        this(true, null, null, impressionData);
    }

    /**
     * A failure given only a message gets the reason UNKNOWN.
     */
    public DisplayResult(String error) {
        this(error, Constants.FetchFailureReason.UNKNOWN);
    }

    public DisplayResult(String error, Constants.FetchFailureReason reason) {
        this(false, error, reason, null);
    }

    /**
     * Success constructors leave error and reason null, and failure constructors leave impression
     * data null.
     */
    private DisplayResult(boolean success, String error, Constants.FetchFailureReason reason, MediationAdImpressionData impressionData) {
        this.success = success;
        this.error = error;
        this.reason = reason;
        this.impressionData = impressionData;
    }

    @Override
    public String toString() {
        return success ? "shown" : "not shown: " + error;
    }
}
