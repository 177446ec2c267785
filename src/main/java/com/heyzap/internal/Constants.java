/*
 * Enums shared across the library. Each ad unit carries the set of creative types that can fill
 * it, from two for INTERSTITIAL down to none for UNKNOWN.
 */
package com.heyzap.internal;

import java.util.EnumSet;

public final class Constants {

    private Constants() {
    }

    public enum CreativeType {
        STATIC, VIDEO, INCENTIVIZED, BANNER, OFFERWALL, UNKNOWN
    }

    public enum AdUnit {
        INTERSTITIAL(EnumSet.of(CreativeType.STATIC, CreativeType.VIDEO)),
        VIDEO(EnumSet.of(CreativeType.VIDEO)),
        INCENTIVIZED(EnumSet.of(CreativeType.INCENTIVIZED)),
        BANNER(EnumSet.of(CreativeType.BANNER)),
        OFFERWALL(EnumSet.of(CreativeType.OFFERWALL)),
        UNKNOWN(EnumSet.noneOf(CreativeType.class));

        private final EnumSet<CreativeType> creativeTypes;

        AdUnit(EnumSet<CreativeType> creativeTypes) {
            this.creativeTypes = creativeTypes;
        }

        /**
         * Returns a copy, so callers may change the set without altering the constant's own;
         * copying works for UNKNOWN's empty set too because the source is an EnumSet.
         */
        public EnumSet<CreativeType> creativeTypes() {
            return EnumSet.copyOf(creativeTypes);
        }
    }

    public enum AuctionType {
        MONETIZATION, CROSS_PROMO
    }

    public enum FetchFailureReason {
        UNKNOWN, NO_FILL, TIMEOUT, NETWORK_ERROR, REMOTE_ERROR, CONFIGURATION_ERROR, BAD_CREDENTIALS, INTERNAL
    }
}
