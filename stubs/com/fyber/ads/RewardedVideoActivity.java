// Stand-in for the Fyber SDK, not the SDK: the activity that plays a rewarded video.
package com.fyber.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started for a result with the extras of the rewarded request's intent. Its result is
 * RESULT_OK when the video was watched to its end, RESULT_CANCELED when it was closed before.
 * This stand-in has no video: it ends at once, watched.
 */
public class RewardedVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
