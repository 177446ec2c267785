/*
 * Static helpers for class lookup, version comparison, pixel and dp conversion, and device checks.
 */
package com.heyzap.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

public final class Utils {

    private Utils() {
    }

    public static Boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Compares dotted versions number by number; a missing part counts as 0. */
    public static boolean isVersionAtLeast(String version, String minimum) {
        String[] have = version.split("\\.");
        String[] want = minimum.split("\\.");
        // Walks the longer length and pads the shorter version with zeros. "1.10" against "1.9" is
        // true since 10 > 9, and "2" against "2.0.1" is false at the third part, 0 < 1. Equal
        // versions return true, and a non-numeric part throws NumberFormatException.
        for (int i = 0; i < Math.max(have.length, want.length); i++) {
            int a = i < have.length ? Integer.parseInt(have[i]) : 0;
            int b = i < want.length ? Integer.parseInt(want[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    public static int pxToDp(Context context, int px) {
        // Divides by the density as a float and rounds: 75 px at density 2.0 is 37.5, which rounds
        // to 38 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
