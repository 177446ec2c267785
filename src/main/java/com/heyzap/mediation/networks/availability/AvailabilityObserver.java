/*
 * Called on the notifier's executor when a network's availability changes.
 */
package com.heyzap.mediation.networks.availability;

import com.heyzap.internal.Constants;

public interface AvailabilityObserver {
    void onAvailabilityChanged(String tag, String network, Constants.CreativeType creativeType);
}
