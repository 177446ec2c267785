package com.heyzap.programmatic;

import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;

/**
 * The exchange's programmatic answer, kept until the auction loads it into its PMN network. It is
 * shown by that network, never by the exchange.
 */
public final class CachedProgrammaticAd implements NetworkAdapter.CachedAd {
    /**
     * The content names the PMN network that is to serve the ad.
     */
    public final ExchangeAdResponseProgrammatic response;

    public CachedProgrammaticAd(ExchangeAdResponseProgrammatic response) {
        this.response = response;
    }

    @Override
    public AdDisplay show(ShowParams showParams, ShowConfig showConfig, AdKey adKey) {
        AdDisplay display = new AdDisplay(new MediationAdImpressionData(adKey.adUnit));
        // Fails at once with NOT_SUPPORTED: the ad must be loaded into its PMN network with
        // PMNAdapter.load and shown from there.
        display.displayResult.set(DisplayResult.NOT_SUPPORTED);
        return display;
    }

    /**
     * No show events are ever sent, so the listener is not kept.
     */
    @Override
    public void setShowListener(NetworkAdapter.CachedAd.ShowListener showListener) {
    }
}
