// Stand-in for the MoPub SDK (not the SDK): only the members this project calls.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads at once (answering on the listener), shows a loaded ad unit by running started,
 * completed with a successful reward and closed, and keeps what it was asked. While
 * {@link #hold} is set, a load does not answer and a show stops after started.
 */
public class MoPubRewardedVideos
{
    public static Activity initializedWith;
    public static MoPubRewardedVideoListener listener;
    public static boolean hold;
    public static final List<String> loaded = new ArrayList<>();
    public static final List<String> shown = new ArrayList<>();
    private static final Set<String> available = new HashSet<>();

    public static void initializeRewardedVideo(Activity activity)
    {
        initializedWith = activity;
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedListener)
    {
        listener = rewardedListener;
    }

    public static void loadRewardedVideo(String adUnitId)
    {
        loaded.add(adUnitId);
        if (MoPub.loadError != null) {
            listener.onRewardedVideoLoadFailure(adUnitId, MoPub.loadError);
            return;
        }
        available.add(adUnitId);
        if (!hold) {
            listener.onRewardedVideoLoadSuccess(adUnitId);
        }
    }

    public static boolean hasRewardedVideo(String adUnitId)
    {
        return available.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId)
    {
        if (!available.remove(adUnitId)) {
            return;
        }
        shown.add(adUnitId);
        listener.onRewardedVideoStarted(adUnitId);
        if (hold) {
            return;
        }
        // Rewards right after started here, while the SDK rewards only once the video has played.
        listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true));
        listener.onRewardedVideoClosed(adUnitId);
    }
}
