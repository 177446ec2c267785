/*
 * Value object naming a requested ad. Equality and hashing use ad unit, tag and creative types,
 * not settings or session, so keys from different sessions can be equal. The builder derives a
 * narrower copy of a key for one waterfall entry.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants;
import com.heyzap.mediation.config.waterfall.WaterfallEntry;
import com.heyzap.sdk.session.Session;

import java.util.EnumSet;
import java.util.Set;

/** What an ad is asked for: ad unit, tag and the creative types that may fill it. */
public final class AdKey {
    public final Constants.AdUnit adUnit;
    public final String tag;
    public final Object settings;
    public final Session session;
    public final Set<Constants.CreativeType> creativeTypes;

    public AdKey(Constants.AdUnit adUnit, String tag, Object settings, Session session, Set<Constants.CreativeType> creativeTypes) {
        this.adUnit = adUnit;
        this.tag = tag;
        this.settings = settings;
        this.session = session;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // is built separately; either way the key owns its own EnumSet, which the builder relies
        // on when it narrows the copy.
        this.creativeTypes = creativeTypes.isEmpty() ? EnumSet.noneOf(Constants.CreativeType.class) : EnumSet.copyOf(creativeTypes);
    }

    /** A builder for this key narrowed to the entry's creative type. */
    public static Builder builder(AdKey key, WaterfallEntry entry) {
        return new Builder(key, entry);
    }

    public static final class Builder {
        private final AdKey key;
        private final WaterfallEntry entry;

        Builder(AdKey key, WaterfallEntry entry) {
            this.key = key;
            this.entry = entry;
        }

        public AdKey build() {
            AdKey narrowed = new AdKey(key.adUnit, key.tag, key.settings, key.session, key.creativeTypes);
            // Only the new key's set is changed, not the original key's. If the entry's creative
            // type was not among the key's, the narrowed key has no creative types; {STATIC,
            // VIDEO} narrowed by a VIDEO entry gives {VIDEO}.
            narrowed.creativeTypes.retainAll(EnumSet.of(entry.creativeType));
            return narrowed;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdKey)) {
            return false;
        }
        AdKey other = (AdKey) o;
        return adUnit == other.adUnit && (tag == null ? other.tag == null : tag.equals(other.tag))
                && creativeTypes.equals(other.creativeTypes);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * adUnit.hashCode() + (tag == null ? 0 : tag.hashCode())) + creativeTypes.hashCode();
    }

    @Override
    public String toString() {
        return "AdKey(" + adUnit + ", " + tag + ", " + creativeTypes + ")";
    }
}
