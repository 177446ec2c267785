package com.heyzap.mediation.auction;

import com.heyzap.internal.Constants;

import java.util.List;

/**
 * How an auction runs: tta seconds for the waterfall, maxPending from fetch_count, minAvailable
 * from showable_fetch_count. The filter says which keys the rule is for.
 */
public final class LoadRule {
    public final int tta;
    public final int maxPending;
    public final int minAvailable;
    public final RuleFilter filter;

    /**
     * Values are kept as given, with no range checks; tta is in seconds, as
     * FetchRequest.timeoutSeconds reads it.
     */
    public LoadRule(int tta, int maxPending, int minAvailable, RuleFilter filter) {
        this.tta = tta;
        this.maxPending = maxPending;
        this.minAvailable = minAvailable;
        this.filter = filter;
    }

    /** A null list leaves that field unconstrained. */
    public static final class RuleFilter {
        public final List<String> tags;
        public final List<Constants.AdUnit> adUnits;
        public final List<Integer> ordinals;

        /**
         * The lists are held as passed, not copied, so changing them later changes the rule.
         */
        public RuleFilter(List<String> tags, List<Constants.AdUnit> adUnits, List<Integer> ordinals) {
            this.tags = tags;
            this.adUnits = adUnits;
            this.ordinals = ordinals;
        }
    }
}
