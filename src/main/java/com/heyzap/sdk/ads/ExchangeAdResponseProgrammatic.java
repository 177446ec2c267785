/*
 * Immutable holder that the exchange adapter builds from a 200 answer naming a PMN network.
 * content carries that network as its pmnId, adMarkup holds the answer's ad_markup, and the
 * impression data starts with an UNKNOWN ad unit.
 */
package com.heyzap.sdk.ads;

import com.heyzap.common.lifecycle.MediationAdImpressionData;

/** The exchange's programmatic answer: which network serves it, and with what markup. */
public final class ExchangeAdResponseProgrammatic {
    private final PMNAd content;
    private final String adMarkup;
    private final MediationAdImpressionData adImpressionData;

    public ExchangeAdResponseProgrammatic(PMNAd content, String adMarkup, MediationAdImpressionData adImpressionData) {
        this.content = content;
        this.adMarkup = adMarkup;
        this.adImpressionData = adImpressionData;
    }

    public PMNAd getContent() {
        return content;
    }

    public String getAdMarkup() {
        return adMarkup;
    }

    public MediationAdImpressionData getAdImpressionData() {
        return adImpressionData;
    }
}
