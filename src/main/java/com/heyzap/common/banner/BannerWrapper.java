package com.heyzap.common.banner;

import android.view.View;

/**
 * A banner that has been loaded and can be placed on screen: its view, its size in pixels, and
 * how it is released.
 */
public interface BannerWrapper
{
    View getView();

    /**
     * Height in pixels, as is the width below.
     */
    int getHeight();

    int getWidth();

    boolean isOverlay();

    boolean isFullscreen();

    /**
     * Releases the banner. Returns false when it was already released.
     */
    boolean destroy(boolean destroyViews);

    void setCallback(Callback callback);

    /**
     * Receives the banner's events.
     */
    interface Callback
    {
    }
}
