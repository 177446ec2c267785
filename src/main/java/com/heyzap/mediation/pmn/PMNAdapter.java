package com.heyzap.mediation.pmn;

import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** A network that bids on the exchange and can serve the programmatic ads it wins. */
public abstract class PMNAdapter extends NetworkAdapter {
    /** The won responses, each used by the next fetch of its creative type. */
    protected final Map<Constants.CreativeType, ExchangeAdResponseProgrammatic> programmaticResponses =
            Collections.synchronizedMap(new EnumMap<Constants.CreativeType, ExchangeAdResponseProgrammatic>(Constants.CreativeType.class));

    public abstract PMNInfo getInfo(Constants.CreativeType creativeType);

    public abstract String getPlacementId(Constants.CreativeType creativeType);

    /** Keeps the response for the next fetch; false when the network has no placement for the type. */
    public boolean load(Constants.CreativeType creativeType, ExchangeAdResponseProgrammatic response) {
        String placementId = getPlacementId(creativeType);
        // Without a placement the response is dropped: it is neither stored nor reported as a
        // fill.
        if (placementId == null) {
            return false;
        }
        // One response per creative type: a newer one replaces any that no fetch has used yet.
        programmaticResponses.put(creativeType, response);
        PmnEventReporter.fireFillFromServer(response.getContent(), placementId);
        return true;
    }

    /** The placement that the programmatic fill of this creative type goes to. */
    public String getFillValue(Constants.CreativeType creativeType) {
        // Same as getPlacementId, so it is null when the network has no placement for the type.
        return getPlacementId(creativeType);
    }

    /** Checks a moment later that the network's activity is on screen. */
    public void reportProgrammaticShow(PMNAd ad, String placementId) {
        // The check is handed the network's own required activities and contextRef.
        PmnEventReporter.schedulePendingCheck(ad, placementId, contextRef, getRequiredActivities());
    }

    public void reportImpression(ExchangeAdResponseProgrammatic response) {
        // Only logs the PMN id.
        Logger.debug(getName() + " PMN impression for " + response.getContent().pmnId);
    }

    public Double getEcpm(AdKey adKey) {
        // The base value is 0.0 for every key.
        return 0.0d;
    }

    protected boolean isWaterfallAd(CachedAd cachedAd) {
        return true;
    }

    protected boolean isProgrammatic(AdKey adKey) {
        return false;
    }

    public boolean hasProgrammaticAd(AdKey adKey) {
        return false;
    }
}
