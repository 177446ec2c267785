// Stand-in for the Fyber SDK, not the SDK: answer of a request whose ad is an Ad object.
package com.fyber.requesters;

import com.fyber.ads.Ad;

public interface AdRequestCallback extends Callback {
    void onAdAvailable(Ad ad);
}
