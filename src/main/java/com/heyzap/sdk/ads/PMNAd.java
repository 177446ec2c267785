package com.heyzap.sdk.ads;

import com.fyber.inneractive.sdk.i.g;

/** A programmatic ad that the exchange won for a PMN network. */
public final class PMNAd {
    public final String pmnId;
    public final g iaResponseData;

    public PMNAd(String pmnId, g iaResponseData) {
        this.pmnId = pmnId;
        this.iaResponseData = iaResponseData;
    }
}
