package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.ads.RewardedVideoActivity;

/**
 * Stands between the app and the SDK's rewarded video activity: it starts that activity with the
 * extras it was started with and reports to the status listener what became of the video.
 */
public class FyberRewardedWrapperActivity extends Activity {

    public interface StatusListener {
        void onShow();

        void onHide();

        void onFailedToShow();

        void onComplete();

        void onIncomplete();
    }

    private static final int REQUEST_VIDEO = 1;

    private static StatusListener statusListener;

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A wrapper built again (after a configuration change) waits for the video it started.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = new Intent(this, RewardedVideoActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        try {
            startActivityForResult(intent, REQUEST_VIDEO);
        } catch (ActivityNotFoundException e) {
            statusListener.onFailedToShow();
            finish();
            return;
        }
        statusListener.onShow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The video activity answers RESULT_OK when it was watched to its end.
        if (resultCode == RESULT_OK) {
            statusListener.onComplete();
        } else {
            statusListener.onIncomplete();
        }
        statusListener.onHide();
        finish();
    }
}
