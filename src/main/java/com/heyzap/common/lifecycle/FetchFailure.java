/*
 * Why a fetch produced no ad: a failure reason with a message, printed as the reason followed by
 * the message.
 */
package com.heyzap.common.lifecycle;

import com.heyzap.internal.Constants;

public final class FetchFailure {
    public final Constants.FetchFailureReason reason;
    public final String message;

    public FetchFailure(Constants.FetchFailureReason reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    @Override
    public String toString() {
        return reason + ": " + message;
    }
}
