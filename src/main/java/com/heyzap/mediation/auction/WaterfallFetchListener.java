package com.heyzap.mediation.auction;

import com.heyzap.common.concurrency.Future;
import com.heyzap.mediation.config.waterfall.Waterfall;

/** Hands the fetched waterfall to the agent and lets it go on; a failed fetch fails the result. */
final class WaterfallFetchListener implements Future.Listener<Waterfall> {
    private final AuctionAgent agent;

    WaterfallFetchListener(AuctionAgent agent) {
        this.agent = agent;
    }

    @Override
    public void onComplete(Waterfall waterfall, Throwable error) {
        // A null waterfall fails the auction even when error is null; waterfallFuture is then not
        // set here.
        if (waterfall == null) {
            agent.log.trace("waterfall fetch failed - " + error);
            agent.resultFuture.set(new AuctionAgent.Result("Could not fetch the waterfall - " + error, agent));
            return;
        }
        // Stored on the request before waterfallFuture completes, so its listeners, such as
        // ExchangeFetchTrigger, find the waterfall in place; advance runs last.
        agent.request.waterfall = waterfall;
        agent.waterfallFuture.set(agent.request);
        agent.advance();
    }
}
