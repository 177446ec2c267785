/*
 * Offer-wall form of the wrapper. It names the SDK's offer wall activity and forwards show,
 * failure and hide to one static listener, which must be set before the wrapper starts.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.OfferWallActivity;

/** Shows the SDK's offer wall and reports to the status listener when the wall shows and hides. */
public class FyberOfferWallWrapperActivity extends FyberWrapperActivity {

    public interface StatusListener {
        void onShow();

        void onHide();

        void onFailedToShow();
    }

    private static StatusListener statusListener;

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    Class<? extends Activity> sdkActivity() {
        return OfferWallActivity.class;
    }

    @Override
    void reportShow() {
        statusListener.onShow();
    }

    @Override
    void reportFailedToShow() {
        statusListener.onFailedToShow();
    }

    /**
     * Any result ends the wall, whatever its code, and the wrapper then finishes too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        statusListener.onHide();
        finish();
    }
}
