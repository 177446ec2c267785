/*
 * Records the ad unit of an impression; forAdUnit returns a new instance for another ad unit and
 * leaves this one unchanged.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants;

/** Which ad unit an impression was for. */
public final class MediationAdImpressionData {
    public final Constants.AdUnit adUnit;

    public MediationAdImpressionData(Constants.AdUnit adUnit) {
        this.adUnit = adUnit;
    }

    public MediationAdImpressionData forAdUnit(Constants.AdUnit adUnit) {
        return new MediationAdImpressionData(adUnit);
    }
}
