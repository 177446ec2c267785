/*
 * Wraps a set of values; of copies the array's elements into a new HashSet.
 */
package com.heyzap.internal;

import java.util.Set;

public final class ValueSet<T> {
    public final Set<T> values;

    private ValueSet(Set<T> values) {
        this.values = values;
    }

    public static <T> ValueSet<T> of(T[] values) {
        return new ValueSet<T>(SetUtils.of(values));
    }
}
