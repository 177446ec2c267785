/*
 * Describes one fetch: network, creative type, auction type, a pmn flag, tags and ad units. It is
 * built through a builder whose public fields can be changed before build, and its own fields are
 * final.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants;
import com.heyzap.internal.ValueSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** What one fetch asks a network for. */
public final class FetchOptions {
    public final String network;
    public final Constants.CreativeType creativeType;
    public final Constants.AuctionType auctionType;
    public final boolean pmn;
    public final Set<String> tags;
    public final ValueSet<Constants.AdUnit> adUnits;

    private FetchOptions(Builder builder) {
        this.network = builder.network;
        this.creativeType = builder.creativeType;
        this.auctionType = builder.auctionType;
        this.pmn = builder.pmn;
        // The builder's tags and ad-unit set are passed by reference, so changing those objects
        // after build also changes the options.
        this.tags = builder.tags;
        this.adUnits = builder.adUnits;
    }

    public static Builder builder(String network, Constants.CreativeType creativeType, Constants.AuctionType auctionType) {
        return new Builder(network, creativeType, auctionType);
    }

    @Override
    public String toString() {
        return "FetchOptions(" + network + ", " + creativeType + ", " + auctionType + (pmn ? ", pmn" : "") + ")";
    }

    public static final class Builder {
        private final String network;
        private final Constants.CreativeType creativeType;
        private final Constants.AuctionType auctionType;
        public boolean pmn = false;
        /**
         * Null unless the caller sets it.
         */
        public Set<String> tags;
        /** By default the ad units that the creative type can fill. */
        public ValueSet<Constants.AdUnit> adUnits;

        Builder(String network, Constants.CreativeType creativeType, Constants.AuctionType auctionType) {
            this.network = network;
            this.creativeType = creativeType;
            this.auctionType = auctionType;
            // Picks each ad unit whose creative types include the requested one. VIDEO gives
            // INTERSTITIAL and VIDEO, STATIC gives only INTERSTITIAL, and UNKNOWN gives none,
            // since the UNKNOWN ad unit has an empty set.
            List<Constants.AdUnit> units = new ArrayList<Constants.AdUnit>();
            for (Constants.AdUnit adUnit : Constants.AdUnit.values()) {
                if (adUnit.creativeTypes().contains(creativeType)) {
                    units.add(adUnit);
                }
            }
            this.adUnits = ValueSet.of(units.toArray(new Constants.AdUnit[0]));
        }

        public FetchOptions build() {
            return new FetchOptions(this);
        }
    }
}
