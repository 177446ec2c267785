// Stand-in for the ironSource SDK (not the SDK): only the members this project calls.
package com.ironsource.sdk.utils;

public final class SDKUtils {
    private SDKUtils() {
    }

    public static String getSDKVersion() {
        // A fixed string here, while the SDK reports the version actually in use.
        return "6.7.9";
    }
}
