// Stand-in for the Vungle SDK (not the SDK): only the members this project calls.
package com.vungle.warren;

public class AdConfig {
    public boolean muted;
    public boolean autoRotate;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }
}
