// Stand-in for the Fyber SDK, not the SDK: what every request of this stand-in shares.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

import java.util.ArrayList;
import java.util.List;

public abstract class Requester {

    public enum Answer { AD, NOT_AVAILABLE, REQUEST_ERROR }

    /** How the next requests answer (the one switch); AD unless a test sets another. */
    public static Answer answer = Answer.AD;

    /** The formats of the ad requests made, in order. */
    public static final List<AdFormat> requests = new ArrayList<AdFormat>();

    /** Records the request; answers it with no fill or an error when the switch says so. */
    static boolean failed(AdFormat format, Callback callback) {
        requests.add(format);
        if (answer == Answer.NOT_AVAILABLE) {
            callback.onAdNotAvailable(format);
            return true;
        }
        if (answer == Answer.REQUEST_ERROR) {
            callback.onRequestError(RequestError.REQUEST_FAILED);
            return true;
        }
        return false;
    }
}
