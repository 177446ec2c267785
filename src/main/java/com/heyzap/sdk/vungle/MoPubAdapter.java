/*
 * Connects the mediation framework to the MoPub SDK for interstitial, rewarded and banner ads.
 * readConfig fills the phone and tablet id maps and the enabled set, onStart relies on that set to
 * register a banner fetch option and start rewarded video, and fetchAd then hands each request to
 * a per-type listener whose Future resolves to either a CachedAd show action or a FetchFailure.
 * Each show action returns an AdDisplay whose futures MoPub callbacks complete later. Interstitial
 * and banner SDK work runs on mainExecutor, and the rewarded path shares rewardedListener and
 * rewardedDisplay because MoPubRewardedVideos is static.
 */
package com.heyzap.sdk.vungle;

import android.view.View;
import android.widget.RelativeLayout;

import com.heyzap.common.banner.BannerWrapper;
import com.heyzap.common.concurrency.Future;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.AuctionType;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.internal.Utils;
import com.heyzap.internal.ValueSet;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.sdk.ads.HeyzapAds.BannerOptions;
import com.heyzap.sdk.ads.HeyzapAds.CreativeSize;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MoPubAdapter extends NetworkAdapter
{
    /**
     * Ids read from keys with no suffix, keyed by ad unit.
     */
    private final Map<AdUnit, String> phonePlacementIds = new HashMap<>();
    /**
     * Ids read from keys ending in "_tablet"; getPlacementId picks these only on tall tablet
     * windows.
     */
    private final Map<AdUnit, String> tabletPlacementIds = new HashMap<>();
    /**
     * Holds every unit for which readConfig found a phone or a tablet id; getEnabledAdUnits hands
     * out this set itself.
     */
    private final EnumSet<AdUnit> enabledAdUnits = EnumSet.noneOf(AdUnit.class);

    @Override
    public final Boolean isOnClasspath()
    {
        // Checks for the SDK by class name, so the adapter can be loaded when MoPub is absent.
        return Utils.classExists("com.mopub.common.MoPub");
    }

    @Override
    public final EnumSet<AdUnit> getSupportedAdUnits()
    {
        // The units this adapter can handle, whatever the config says; getEnabledAdUnits gives the
        // configured ones.
        return EnumSet.of(AdUnit.INCENTIVIZED, AdUnit.INTERSTITIAL, AdUnit.BANNER);
    }

    @Override
    public final EnumSet<AdUnit> getEnabledAdUnits() {
        return this.enabledAdUnits;
    }

    @Override
    public final EnumSet<AdUnit> getAdUnitsForCreativeType(CreativeType _creativeType)
    {
        // Each creative type maps to one unit, for example STATIC to INTERSTITIAL; any other type
        // falls through to an empty set.
        switch (_creativeType) {
            case STATIC: {
                return EnumSet.of(AdUnit.INTERSTITIAL);
            }
            case BANNER:
            {
                return EnumSet.of(AdUnit.BANNER);
            }
            case INCENTIVIZED:
            {
                return EnumSet.of(AdUnit.INCENTIVIZED);

            }
        }
        return EnumSet.noneOf(AdUnit.class);
    }

    // Tablets whose window is taller than 720dp use the tablet placements.
    private String getPlacementId(AdUnit _adUnit) {
        // The height is read from the decor view each time, so the same unit can resolve to
        // different ids as the window changes. A view not yet laid out reports 0 and counts as a
        // phone. The result is null when no id exists for that device.
        int testHeight = contextRef.activity.getWindow().getDecorView().getHeight();
        int containerViewHeightInDP = Utils.pxToDp(contextRef.activity, testHeight);
        // A tablet window of 800dp takes the tablet id, while one of exactly 720dp still takes the
        // phone id, because the test is less than or equal.
        if (containerViewHeightInDP <= 720 || !Utils.isTablet(contextRef.activity))
            return phonePlacementIds.get(_adUnit);
        else
            return tabletPlacementIds.get(_adUnit);
    }

    @Override
    protected final void readConfig() throws ConfigurationException {
        // The activity is needed later for window size, view creation and rewarded video setup, so
        // configuration stops here without it.
        if (this.contextRef.activity == null) {
            throw new ConfigurationException("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable MoPub.");
        }

        // Every AdUnit value is checked, not only the supported ones, so any unit with a
        // configured key ends up enabled.
        for (AdUnit t : AdUnit.values()) {
            for (String suffix : Arrays.asList("", "_tablet")) {
                String lowercaseAdUnitValue = t.toString().toLowerCase();
                // For INTERSTITIAL the keys are "interstitial_ad_unit_id" and
                // "interstitial_ad_unit_id_tablet", built from the lowercased enum name.
                String key = lowercaseAdUnitValue + "_ad_unit_id" + suffix;
                String placementId = this.configuration.getValue(key);

                if (placementId != null) {
                    try {
                        if (suffix.isEmpty())
                            this.phonePlacementIds.put(t, placementId);
                        else
                            this.tabletPlacementIds.put(t, placementId);
                        // Either id alone enables the unit. A unit with only a tablet id is
                        // enabled but gets a null id on phones and on screens of 720dp or less.
                        this.enabledAdUnits.add(t);
                    } catch (IllegalArgumentException x) {
                        throw new ConfigurationException("Invalid placementId: " + placementId);
                    }
                }
            }
        }
    }

    @Override
    public final String getNetworkName()
    {
        // Lowercase network key; onStart passes the same string to FetchOptions.builder.
        return "mopub";
    }

    @Override
    public final String getName()
    {
        return "MoPub";
    }

    @Override
    public final String getVersion() {
        return "4.20.0";
    }

    @Override
    public final List<String> getRequiredPermissions()
    {
        // Arrays.asList gives a new fixed-size list on each call.
        return Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public final List<String> getRequiredActivities()
    {
        return Arrays.asList("com.mopub.mobileads.MoPubActivity", "com.mopub.mobileads.MraidActivity", "com.mopub.common.MoPubBrowser", "com.mopub.mobileads.MraidVideoPlayerActivity", "com.mopub.mobileads.RewardedMraidActivity");
    }

    /**
     * Request timeouts are ignored; no fetch is cancelled here.
     */
    @Override
    public final void onRequestTimeout(int _timeout)
    {
    }

    @Override
    protected final void onStart()
    {
        // The banner fetch option is registered only when a banner id was configured, and it is
        // limited to the BANNER unit.
        if (this.enabledAdUnits.contains(AdUnit.BANNER)) {
            FetchOptions.Builder builder = FetchOptions.builder("mopub", CreativeType.BANNER, AuctionType.MONETIZATION);
            builder.adUnits = ValueSet.of(new AdUnit[] { AdUnit.BANNER });

            addFetchOptions(builder.build());
        }

        if (this.enabledAdUnits.contains(AdUnit.INCENTIVIZED)) {
            // Rewarded video is set up once with the activity here, before fetchAd calls
            // loadRewardedVideo; this depends on readConfig having filled enabledAdUnits first.
            MoPubRewardedVideos.initializeRewardedVideo(this.contextRef.activity);
        }
        // The adapter is marked started at once, with no wait for MoPub and no failure path.
        startFuture.set(AdapterState.STARTED);
    }

    @Override
    protected final Future<FetchResult> fetchAd(FetchOptions _fetch)
    {
        // Every requested unit must be enabled. A fetch for INTERSTITIAL when only banner ids are
        // configured gets a future that is already completed with CONFIGURATION_ERROR.
        if (!this.enabledAdUnits.containsAll(_fetch.adUnits.values)) {
            Future<FetchResult> future = Future.create();
            future.set(new FetchResult(new FetchFailure(FetchFailureReason.CONFIGURATION_ERROR, "No configuration found for ad type: " + _fetch.creativeType)));
            return future;
        }

        switch (_fetch.creativeType) {
            case STATIC:
                // The listener is created first so that its future can be returned at once. The
                // load itself runs later on mainExecutor, and the future is completed by a
                // listener callback.
                InterstitialListener listener = new InterstitialListener();
                MoPubAdapter.this.mainExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The placement id is resolved when the runnable runs, not when fetchAd
                        // was called, and it may be null.
                        MoPubInterstitial interstitial = new MoPubInterstitial(MoPubAdapter.this.contextRef.activity, MoPubAdapter.this.getPlacementId(AdUnit.INTERSTITIAL));
                        interstitial.setInterstitialAdListener(listener);
                        if (Utils.isDebug(MoPubAdapter.this.contextRef.activity)) {
                            // Debug builds request test ads.
                            interstitial.setTesting(true);
                        }
                        interstitial.load();
                    }
                });
                return listener.fetchResult;
            case BANNER:
                // One BannerFetchAction is shared by all banner fetches. The fetch succeeds at
                // once, and the real banner request is made when show displays it.
                if (this.bannerAction == null) {
                    this.bannerAction = new BannerFetchAction();
                }
                Future<FetchResult> future = Future.create();
                future.set(new FetchResult(this.bannerAction));
                return future;
            case INCENTIVIZED:
                // The rewarded listener is set on the static MoPubRewardedVideos, so a fetch made
                // while the last one is pending shares that listener. Any other incentivized fetch
                // installs its own listener before loading; show callbacks go to the ad on screen.
                if (this.rewardedListener != null && !this.rewardedListener.fetchResult.isDone()) {
                    return this.rewardedListener.fetchResult;
                }
                this.rewardedListener = new RewardedVideoListener();
                MoPubRewardedVideos.setRewardedVideoListener(this.rewardedListener);
                MoPubRewardedVideos.loadRewardedVideo(getPlacementId(AdUnit.INCENTIVIZED));
                return this.rewardedListener.fetchResult;
        }
        // Any other creative type gets a future that nothing here ever completes.
        return Future.create();
    }

    /**
     * Created on the first banner fetch and reused by later ones; it holds no state of its own.
     */
    private BannerFetchAction bannerAction;

    /**
     * The listener from the latest incentivized fetch; fetchAd checks its future to tell whether a
     * load is still pending.
     */
    private RewardedVideoListener rewardedListener;

    /** The display of the rewarded ad on screen, which MoPub's one listener reports to. */
    private AdDisplay rewardedDisplay;

    /**
     * Converts MoPub error codes into framework fetch failure reasons. NO_FILL and NETWORK_NO_FILL
     * both map to NO_FILL, and any code not listed maps to UNKNOWN. Interstitial and rewarded
     * failures use it, while banner failures pass only the error text.
     */
    static FetchFailureReason fetchFailureReason(MoPubErrorCode mopubError) {
        switch (mopubError) {
            case SERVER_ERROR:
                return FetchFailureReason.REMOTE_ERROR;
            case NO_FILL:
            case NETWORK_NO_FILL:
                return FetchFailureReason.NO_FILL;
            case NO_CONNECTION:
            case NETWORK_INVALID_STATE:
            case VIDEO_DOWNLOAD_ERROR:
                return FetchFailureReason.NETWORK_ERROR;
            case NETWORK_TIMEOUT:
                return FetchFailureReason.TIMEOUT;
            case ADAPTER_CONFIGURATION_ERROR:
                return FetchFailureReason.BAD_CREDENTIALS;
            case WARMUP:
            case EXPIRED:
            case VIDEO_NOT_AVAILABLE:
            case VIDEO_PLAYBACK_ERROR:
            case REWARDED_CURRENCIES_PARSING_ERROR:
            case REWARD_NOT_SELECTED:
            case CANCELLED:
            case INTERNAL_ERROR:
            case ADAPTER_NOT_FOUND:
            case MRAID_LOAD_ERROR:
            case VIDEO_CACHE_ERROR:
                return FetchFailureReason.INTERNAL;
            default:
                return FetchFailureReason.UNKNOWN;
        }
    }

    private final class InterstitialListener implements MoPubInterstitial.InterstitialAdListener 
    {
        /**
         * One display per fetch. It is passed to the show action on load, so the callbacks below
         * complete the same object that show returns.
         */
        private final AdDisplay impressionResult = new AdDisplay(false, new MediationAdImpressionData(AdUnit.INTERSTITIAL));
       
        final Future<FetchResult> fetchResult = Future.create();

        private InterstitialListener() {
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) 
        {
            // Success wraps the loaded interstitial together with this listener's display.
            this.fetchResult.set(new FetchResult(new InterstitialShowAction(interstitial, this.impressionResult)));
            MoPubAdapter.traceCallback();
        }

       @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) 
        {
            // A failure completes the display result as well as the fetch future, both with the
            // mapped reason and the error code text.
            this.impressionResult.displayResult.set(new DisplayResult(errorCode.toString(), fetchFailureReason(errorCode)));
            this.fetchResult.set(new FetchResult(new FetchFailure(fetchFailureReason(errorCode), errorCode.toString())));
            MoPubAdapter.traceCallback();
        }

       @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) 
        {
            // A shown callback completes the display with a plain success result.
            this.impressionResult.displayResult.set(new DisplayResult());
            MoPubAdapter.traceCallback();
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) 
        {
            this.impressionResult.clickEvent.set(true);
            MoPubAdapter.traceCallback();
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) 
        {
            // Dismissal marks the close and then destroys the interstitial, so this ad cannot be
            // shown again.
            this.impressionResult.closeEvent.set(true);
            interstitial.destroy();
            MoPubAdapter.traceCallback();
        }
    }

    private final class InterstitialShowAction implements CachedAd 
    {
        private final AdDisplay result;
        final MoPubInterstitial interstitial;

        InterstitialShowAction(MoPubInterstitial _interstitial, AdDisplay _result) {
            this.interstitial = _interstitial;
            this.result = _result;
        }

        @Override
        public AdDisplay show(ShowParams _request, ShowConfig showConfig, AdKey adKey) {
            // When the ad is not ready, NOT_READY is set at once. Otherwise show() is queued on
            // mainExecutor, and the result goes back before it runs, to be completed by
            // InterstitialListener.
            if (this.interstitial.isReady())
            {
                MoPubAdapter.this.mainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        InterstitialShowAction.this.interstitial.show();
                    }
                });
            } else
            {
                this.result.displayResult.set(DisplayResult.NOT_READY);
            }
            return this.result;
        }

        /**
         * The show listener is ignored here, and likewise in the other show actions.
         */
        @Override
        public void setShowListener(CachedAd.ShowListener listener) {
        }
    }

    private final class BannerFetchAction implements CachedAd 
    {

        @Override
        public AdDisplay show(ShowParams _request, ShowConfig showConfig, AdKey adKey) 
        {
            // Each banner show builds its own display, container and MoPubView; nothing is shared
            // between shows.
            final AdDisplay result = new AdDisplay(new MediationAdImpressionData(_request.placement.adUnit));

            MoPubAdapter.this.mainExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout containerView = new RelativeLayout(MoPubAdapter.this.contextRef.activity);
                    BannerOptions options = _request.bannerOptions;
                    CreativeSize size = null;
                    int widthInDP;
                    int heightInDP;
                    // An explicit container size is given in pixels, and positive values are
                    // converted to dp. Zero or negative values, such as -1 or -2, are kept as
                    // markers. A generic banner size is used as already being in dp.
                    if (options.getContainerViewSize() != null) {
                        size = options.getContainerViewSize();
                        // Positive container sizes are converted from pixels to dp.
                        if (size.getWidth() > 0)
                            widthInDP = Utils.pxToDp(MoPubAdapter.this.contextRef.activity, size.getWidth());
                        else
                            widthInDP = size.getWidth();
                        if (size.getHeight() > 0)
                            heightInDP = Utils.pxToDp(MoPubAdapter.this.contextRef.activity, size.getHeight());
                        else
                            heightInDP = size.getHeight();
                    } else {
                        size = options.getGenericBannerSize();
                        widthInDP = size.getWidth();
                        heightInDP = size.getHeight();
                    }
                    RelativeLayout.LayoutParams containerViewLayout = null;
                    // A width of -1 takes the decor view width, which is already in pixels. Any
                    // other width is converted from dp to pixels, so from here on widthInDP holds
                    // pixels.
                    if (widthInDP == -1) // Its FILL_PARENT
                        widthInDP = MoPubAdapter.this.contextRef.activity.getWindow().getDecorView().getWidth();
                    else
                        widthInDP = Utils.dpToPx(MoPubAdapter.this.contextRef.activity, widthInDP);
                    // A height of -1 or -2 is picked from the window height in dp: up to 400dp
                    // gives 32, up to 720dp or any non-tablet gives 50, and anything else gives
                    // 90. For example, a 640dp phone window gets 50dp, and an 800dp tablet window
                    // gets 90dp.
                    if (heightInDP == -2 || heightInDP == -1) {
                        int testHeight = MoPubAdapter.this.contextRef.activity.getWindow().getDecorView().getHeight();
                        int containerViewHeightInDP = Utils.pxToDp(MoPubAdapter.this.contextRef.activity, testHeight);
                        if (containerViewHeightInDP <= 400) {
                            heightInDP = 32;
                        } else if (containerViewHeightInDP <= 720 || !Utils.isTablet(MoPubAdapter.this.contextRef.activity)) {
                            heightInDP = 50;
                        } else {
                            heightInDP = 90;
                        }
                    }
                    // The height is always converted from dp to pixels here, the chosen defaults
                    // included.
                    heightInDP = Utils.dpToPx(MoPubAdapter.this.contextRef.activity, heightInDP);
                    containerViewLayout = new RelativeLayout.LayoutParams(widthInDP, heightInDP);
                    // The banner sits at the bottom centre of its own container, and the container
                    // is the view handed to the framework.
                    containerViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    containerViewLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    MoPubView view = new MoPubView(MoPubAdapter.this.contextRef.activity);
                    // The id is resolved per show, using the same phone or tablet rule as the
                    // other units.
                    view.setAdUnitId(MoPubAdapter.this.getPlacementId(AdUnit.BANNER));
                    // The listener needs the container so that a loaded banner can be wrapped
                    // together with it.
                    view.setBannerAdListener(new MoPubAdapter.BannerListener(result, containerView));
                    if (Utils.isDebug(MoPubAdapter.this.contextRef.activity)) {
                        view.setTesting(true);
                    }
                    // The view is added to the container before loadAd starts the request.
                    containerView.addView(view, containerViewLayout);
                    view.loadAd();

                }
            });
            // Returned before the runnable runs; BannerListener completes it later.
            return result;
        }

        @Override
        public void setShowListener(CachedAd.ShowListener listener) {
        }
    }

    private final class BannerListener implements MoPubView.BannerAdListener {
        private final AdDisplay result;
        private RelativeLayout container;

        BannerListener(AdDisplay result, RelativeLayout container) {
            this.result = result;
            this.container = container;
        }

        @Override
        public void onBannerLoaded(MoPubView banner) {
            // Success carries a BannerView that wraps both the container and the MoPubView.
            DisplayResult impression = new DisplayResult(result.impressionData);
            impression.bannerWrapper = new BannerView(this.container, banner);
            result.displayResult.set(impression);
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            // A failure result carries only the error code text, with no mapped reason.
            this.result.displayResult.set(new DisplayResult(errorCode.toString()));
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            // Clicks are recorded, while expand and collapse below are ignored.
            this.result.clickEvent.set(true);
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {

        }

        @Override
        public void onBannerExpanded(MoPubView banner) {

        }
    }

    private final class RewardedVideoListener implements MoPubRewardedVideoListener {

        /**
         * Completed by the load callbacks below. fetchAd returns this future again to any fetch
         * made while it is pending.
         */
        final Future<FetchResult> fetchResult = Future.create();
        /**
         * Passed to the show action on load; show later makes it the target of rewardedDisplay.
         */
        private final AdDisplay impressionResult = new AdDisplay(false, new MediationAdImpressionData(AdUnit.INCENTIVIZED));

        public RewardedVideoListener() {
            // The rewarded display waits up to 60 seconds.
            this.impressionResult.timeoutSeconds = 60;
        }

        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            MoPubAdapter.traceCallback();
            // The id MoPub reports is stored in the show action, so show checks and plays the same
            // unit that was loaded.
            this.fetchResult.set(new FetchResult(new RewardedShowAction(this.impressionResult, adUnitId)));
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            MoPubAdapter.traceCallback();
            this.fetchResult.set(new FetchResult(new FetchFailure(fetchFailureReason(errorCode), errorCode.toString())));
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            // Start and playback error are only traced; they do not touch any display.
            MoPubAdapter.traceCallback();
       }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            MoPubAdapter.traceCallback();
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            MoPubAdapter.traceCallback();
            // Click, close and reward go to rewardedDisplay, the display set by the last rewarded
            // show, rather than to this listener's own display.
            MoPubAdapter.this.rewardedDisplay.clickEvent.set(true);
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            MoPubAdapter.traceCallback();
            MoPubAdapter.this.rewardedDisplay.closeEvent.set(true);
            // Closing completes both the close event and the finish event.
            MoPubAdapter.this.rewardedDisplay.finishEvent.set(true);
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> rewardedCurrencies, MoPubReward reward) {

            // The incentive result follows MoPub's reward: true when it was successful and false
            // otherwise.
            if (reward.isSuccessful()) {
                MoPubAdapter.this.rewardedDisplay.incentiveResult.set(true);
            } else {
                MoPubAdapter.this.rewardedDisplay.incentiveResult.set(false);
            }
        }
    }

    private final class RewardedShowAction implements CachedAd {
        AdDisplay result;
        private final String adUnitId;

        RewardedShowAction(AdDisplay result, String adUnitId) {
            this.result = result;
            this.adUnitId = adUnitId;
        }

        @Override
        public AdDisplay show(ShowParams _request, ShowConfig showConfig, AdKey adKey) {
            // The ad unit id is the one loaded, whatever the window height is now.
            if (MoPubRewardedVideos.hasRewardedVideo(this.adUnitId)) {
                // rewardedDisplay is set before showRewardedVideo so that callbacks during
                // playback reach this display. Success is reported right after the call, without
                // waiting for the started callback.
                MoPubAdapter.this.rewardedDisplay = this.result;
                MoPubRewardedVideos.showRewardedVideo(this.adUnitId);
                this.result.displayResult.set(new DisplayResult());
            } else {
                // With no loaded video for this id, the display reports NOT_READY.
                this.result.displayResult.set(DisplayResult.NOT_READY);
            }
            return this.result;
        }

        @Override
        public void setShowListener(CachedAd.ShowListener listener) {
        }
    }

    /**
     * Gives the framework the banner container together with the size of the MoPubView inside it.
     */
    private final class BannerView implements BannerWrapper 
    {
        private RelativeLayout container;
        private MoPubView bannerView;

        BannerView(RelativeLayout container, MoPubView bannerView) 
        {
            this.container = container;
            this.bannerView = bannerView;
        }


        @Override
        public View getView() 
        {
            // The container is returned, not the MoPubView, so the bottom-centre layout is kept.
            return container;
        }

        @Override
        public int getHeight() {
            // These are the pixel sizes set on the MoPubView layout. For example, at a density of
            // 2px per dp, a 50dp default height reads as 100.
            return bannerView.getLayoutParams().height;
        }

        @Override
        public int getWidth() {
            return bannerView.getLayoutParams().width;
        }

        @Override
        public boolean isOverlay() {
            return false;
        }

        @Override
        public boolean isFullscreen() {
            return false;
        }

        @Override
        public boolean destroy(boolean destroyViews)
        {
            // Destroy works once: after the references are cleared, any later call returns false.
            if (this.bannerView == null && this.container == null) {
                return false;
            }

            // When destroyViews is false, the references are dropped but the views are left
            // untouched.
            if (destroyViews) {
                if (this.container != null) {
                    this.container.removeAllViews();
                }
                if (this.bannerView != null) {
                    this.bannerView.destroy();
                }
            }

            this.bannerView = null;
            this.container = null;

            return true;
        }

        @Override
        public void setCallback(BannerWrapper.Callback callback) {

        }
    }

    @Override
    public final boolean isCachingSupported()
    {
        // The adapter reports that caching is not supported.
        return false;
    }

}
