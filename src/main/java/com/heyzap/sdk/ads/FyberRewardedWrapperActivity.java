package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.RewardedVideoActivity;

/** Shows the SDK's rewarded video and reports to the status listener what became of it. */
public class FyberRewardedWrapperActivity extends FyberWrapperActivity {

    public interface StatusListener {
        void onShow();

        void onHide();

        void onFailedToShow();

        void onComplete();

        void onIncomplete();
    }

    /**
     * Static, so every wrapper shares it; a later setStatusListener replaces the earlier listener.
     */
    private static StatusListener statusListener;

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    Class<? extends Activity> sdkActivity() {
        return RewardedVideoActivity.class;
    }

    @Override
    void reportShow() {
        statusListener.onShow();
    }

    @Override
    void reportFailedToShow() {
        statusListener.onFailedToShow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The video activity answers RESULT_OK when it was watched to its end.
        if (resultCode == RESULT_OK) {
            statusListener.onComplete();
        } else {
            statusListener.onIncomplete();
        }
        // Comes after onComplete or onIncomplete, so the listener knows the outcome before it
        // hears the ad closed.
        statusListener.onHide();
        finish();
    }
}
