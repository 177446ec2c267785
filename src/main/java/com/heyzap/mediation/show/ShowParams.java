/*
 * Immutable bundle handed to a cached ad's show call. The exchange ad fails at once when activity
 * is null, and otherwise adds its web view to that activity. The constructor checks none of the
 * fields.
 */
package com.heyzap.mediation.show;

import android.app.Activity;

import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.OfferWall;

/** Where and how a cached ad is shown. */
public final class ShowParams {
    public final Activity activity;
    public final AdKey placement;
    public final HeyzapAds.BannerOptions bannerOptions;
    public final OfferWall.OfferWallOptions offerWallOptions;

    public ShowParams(Activity activity, AdKey placement, HeyzapAds.BannerOptions bannerOptions, OfferWall.OfferWallOptions offerWallOptions) {
        this.activity = activity;
        this.placement = placement;
        this.bannerOptions = bannerOptions;
        this.offerWallOptions = offerWallOptions;
    }
}
