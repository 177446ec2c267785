package com.heyzap.mediation.auction;

import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.internal.Logger;

/** Logs what one agent does, each line marked with the agent and its key. */
final class AgentLog {
    private final AdKey key;
    /**
     * Set after construction; lines logged before then print the agent as "null".
     */
    AuctionAgent agent;

    AgentLog(AdKey key) {
        this.key = key;
    }

    void trace(String message) {
        Logger.debug("AuctionAgent " + agent + " " + key + " - " + message);
    }

    /** Continues the previous line. */
    void append(String message) {
        // Same prefix as trace, with " ... " in place of " - " to mark the continuation.
        Logger.debug("AuctionAgent " + agent + " " + key + " ... " + message);
    }
}
