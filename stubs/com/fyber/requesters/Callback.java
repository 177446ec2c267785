// Stand-in for the Fyber SDK, not the SDK: the answers every ad request can get.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public interface Callback {
    void onAdNotAvailable(AdFormat adFormat);

    void onRequestError(RequestError requestError);
}
