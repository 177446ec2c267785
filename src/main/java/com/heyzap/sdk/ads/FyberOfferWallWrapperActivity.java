package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.fyber.ads.OfferWallActivity;

/**
 * Stands between the app and the SDK's offer wall activity: it starts that activity with the
 * extras it was started with and reports to the status listener when the wall shows and hides.
 */
public class FyberOfferWallWrapperActivity extends Activity {

    public interface StatusListener {
        void onShow();

        void onHide();

        void onFailedToShow();
    }

    private static final int REQUEST_OFFER_WALL = 1;

    private static StatusListener statusListener;

    public static void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A wrapper built again (after a configuration change) waits for the wall it started.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = new Intent(this, OfferWallActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        try {
            startActivityForResult(intent, REQUEST_OFFER_WALL);
        } catch (ActivityNotFoundException e) {
            statusListener.onFailedToShow();
            finish();
            return;
        }
        statusListener.onShow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        statusListener.onHide();
        finish();
    }
}
