// Stand-in for the InMobi SDK's ad request, not the SDK: it keeps what it was built with.
package com.inmobi.ads;

import java.util.Map;

public final class InMobiAdRequest {

    public enum MonetizationContext { MONETIZATION_CONTEXT_ACTIVITY }

    public final long placementId;
    public final MonetizationContext monetizationContext;
    public final Map<String, String> extras;

    private InMobiAdRequest(Builder builder) {
        this.placementId = builder.placementId;
        this.monetizationContext = builder.monetizationContext;
        this.extras = builder.extras;
    }

    public static final class Builder {
        private final long placementId;
        private MonetizationContext monetizationContext;
        private Map<String, String> extras;

        public Builder(long placementId) {
            this.placementId = placementId;
        }

        public Builder setMonetizationContext(MonetizationContext monetizationContext) {
            this.monetizationContext = monetizationContext;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public InMobiAdRequest build() {
            return new InMobiAdRequest(this);
        }
    }
}
