package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stands between the app and one of the SDK's activities: it starts that activity with the extras
 * it was started with and reports whether it could be shown.
 */
abstract class FyberWrapperActivity extends Activity {

    /**
     * Any value works, since neither subclass's onActivityResult checks requestCode.
     */
    private static final int REQUEST_SDK_ACTIVITY = 1;

    abstract Class<? extends Activity> sdkActivity();

    abstract void reportShow();

    abstract void reportFailedToShow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A wrapper built again (after a configuration change) waits for the activity it started.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = new Intent(this, sdkActivity());
        // The SDK activity gets the wrapper's extras unchanged, or none when the wrapper had none.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        try {
            startActivityForResult(intent, REQUEST_SDK_ACTIVITY);
        } catch (ActivityNotFoundException e) {
            // On failure reportShow never runs, and the wrapper closes at once.
            reportFailedToShow();
            finish();
            return;
        }
        // Reported as soon as the start request is accepted, not when the SDK activity appears.
        reportShow();
    }
}
