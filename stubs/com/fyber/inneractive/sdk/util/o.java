// Stand-in for the Fyber SDK's utilities, not the SDK: only the member this project calls.
package com.fyber.inneractive.sdk.util;

public final class o {
    private o() {
    }

    /** Hands back the object it is given (null stays null). */
    public static <T> T a(T value) {
        return value;
    }
}
