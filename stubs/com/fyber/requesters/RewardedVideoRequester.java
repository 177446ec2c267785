// Stand-in for the Fyber SDK, not the SDK: requests a rewarded video.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.ads.RewardedVideoActivity;

public class RewardedVideoRequester extends Requester {
    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    /** Answers with the intent that plays the video. */
    public void request(Context context) {
        if (!failed(AdFormat.REWARDED_VIDEO, callback)) {
            callback.onAdAvailable(new Intent(context, RewardedVideoActivity.class)
                    .putExtra("ad_format", AdFormat.REWARDED_VIDEO.name()));
        }
    }
}
