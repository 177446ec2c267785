// Stand-in for the Fyber SDK, not the SDK: requests the offer wall.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.ads.AdFormat;
import com.fyber.ads.OfferWallActivity;

public class OfferWallRequester extends Requester {
    private final RequestCallback callback;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    /** Answers with the intent that shows the offer wall. */
    public void request(Context context) {
        if (!failed(AdFormat.OFFER_WALL, callback)) {
            callback.onAdAvailable(new Intent(context, OfferWallActivity.class)
                    .putExtra("ad_format", AdFormat.OFFER_WALL.name()));
        }
    }
}
