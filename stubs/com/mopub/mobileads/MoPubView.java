// Stand-in for the MoPub SDK (not the SDK): only the members this project calls.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner view that loads at once (answering on its listener) and keeps every view made so a
 * test can read what it was asked.
 */
public class MoPubView extends FrameLayout
{
    public static final List<MoPubView> created = new ArrayList<>();

    public String adUnitId;
    public boolean testing;
    public int destroyCount;
    private BannerAdListener listener;

    public MoPubView(Context context)
    {
        super(context);
        created.add(this);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener)
    {
        this.listener = listener;
    }

    public void setTesting(boolean testing)
    {
        this.testing = testing;
    }

    /**
     * Answers before returning; the SDK loads over the network and answers later.
     */
    public void loadAd()
    {
        if (MoPub.loadError != null) {
            listener.onBannerFailed(this, MoPub.loadError);
            return;
        }
        listener.onBannerLoaded(this);
    }

    public void destroy()
    {
        destroyCount++;
    }

    public interface BannerAdListener
    {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);

        void onBannerExpanded(MoPubView banner);
    }
}
