// Stand-in for the Fyber SDK, not the SDK: the user's settings.
package com.fyber.user;

import android.content.Context;

public final class User {

    /** The consent last given, or null when none was. */
    public static Boolean gdprConsent;

    private User() {
    }

    public static void setGdprConsent(boolean consent, Context context) {
        gdprConsent = consent;
    }
}
