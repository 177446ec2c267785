/*
 * Immutable bid data for one PMN network and creative type. The exchange adapter turns each
 * non-null instance into a JSON bid with the fields network, creative_type (the enum name),
 * app_key, placement and token.
 */
package com.heyzap.mediation.pmn;

import com.heyzap.internal.Constants;

/** What a PMN network bids with on the exchange. */
public final class PMNInfo {
    public final String network;
    public final Constants.CreativeType creativeType;
    public final String appKey;
    public final String placementId;
    public final String token;

    public PMNInfo(String network, Constants.CreativeType creativeType, String appKey, String placementId, String token) {
        this.network = network;
        this.creativeType = creativeType;
        this.appKey = appKey;
        this.placementId = placementId;
        this.token = token;
    }

    @Override
    public String toString() {
        return "PMNInfo(" + network + ", " + creativeType + ", " + appKey + ", " + placementId + ", " + token + ")";
    }
}
