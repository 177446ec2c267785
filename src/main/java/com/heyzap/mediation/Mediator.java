/*
 * Keeps a count of fetches for each ad unit under one lock. countFetch reads through
 * fetchCountFor, which treats an ad unit that was never counted as 0.
 */
package com.heyzap.mediation;

import com.heyzap.internal.Constants;

import java.util.EnumMap;
import java.util.Map;

/** Counts the fetches the library makes, by ad unit. */
public final class Mediator {
    private final Map<Constants.AdUnit, Integer> fetchCounts = new EnumMap<Constants.AdUnit, Integer>(Constants.AdUnit.class);

    public synchronized void countFetch(Constants.AdUnit adUnit) {
        fetchCounts.put(adUnit, fetchCountFor(adUnit) + 1);
    }

    public synchronized int fetchCountFor(Constants.AdUnit adUnit) {
        Integer count = fetchCounts.get(adUnit);
        return count == null ? 0 : count;
    }
}
