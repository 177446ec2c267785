/*
 * Builds a HashSet from an array; duplicate elements collapse into one.
 */
package com.heyzap.internal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SetUtils {

    private SetUtils() {
    }

    public static <T> Set<T> of(T[] values) {
        return new HashSet<T>(Arrays.asList(values));
    }
}
