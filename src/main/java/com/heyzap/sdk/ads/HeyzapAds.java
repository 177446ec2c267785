/*
 * Holds process-wide static settings and the banner size options that networks read. The logging
 * flag is volatile, so a change made on one thread is seen by network code running on others.
 */
package com.heyzap.sdk.ads;

/** Library-wide settings that the networks read. */
public final class HeyzapAds {
    private static volatile boolean thirdPartyVerboseLogging = false;

    /**
     * Not instantiable; only the static members are used.
     */
    private HeyzapAds() {
    }

    public static boolean isThirdPartyVerboseLogging() {
        return thirdPartyVerboseLogging;
    }

    public static void setThirdPartyVerboseLogging(boolean enabled) {
        thirdPartyVerboseLogging = enabled;
    }

    /** A size in pixels; -1 fills the parent and -2 asks for the standard banner height. */
    public static final class CreativeSize {
        private final int width;
        private final int height;

        public CreativeSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static final class BannerOptions {
        private CreativeSize containerViewSize;
        /**
         * Never reassigned, so the generic size stays full width at the standard banner height.
         * containerViewSize stays null until it is set.
         */
        private CreativeSize genericBannerSize = new CreativeSize(-1, -2);

        public CreativeSize getContainerViewSize() {
            return containerViewSize;
        }

        public void setContainerViewSize(CreativeSize containerViewSize) {
            this.containerViewSize = containerViewSize;
        }

        public CreativeSize getGenericBannerSize() {
            return genericBannerSize;
        }
    }
}
