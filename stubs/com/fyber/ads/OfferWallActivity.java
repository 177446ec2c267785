// Stand-in for the Fyber SDK, not the SDK: the activity that shows the offer wall.
package com.fyber.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started for a result with the extras of the offer wall request's intent; it finishes when the
 * user leaves the wall. This stand-in has no offers: it ends at once.
 */
public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
