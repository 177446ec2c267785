package com.heyzap.mediation.auction;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.TimeoutFutures;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.internal.Constants;
import com.heyzap.internal.SetUtils;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.config.waterfall.WaterfallEntry;
import com.heyzap.sdk.exchange.adapter.ExchangeAdapter;

import java.util.concurrent.TimeUnit;

/**
 * Runs when the waterfall step ends: a winning entry becomes the result; no winner (null) or the
 * tta timeout starts the exchange step once the waterfall is known, and ExchangeFetchCallback
 * turns its outcome into the result. Without an exchange entry the result fails.
 */
final class ExchangeFetchTrigger implements Future.Listener<AuctionAgent.Result> {
    private final AuctionAgent agent;
    private final AuctionAgent owner;

    ExchangeFetchTrigger(AuctionAgent agent, AuctionAgent owner) {
        this.agent = agent;
        this.owner = owner;
    }

    @Override
    public void onComplete(AuctionAgent.Result result, Throwable error) {
        // A waterfall winner ends the auction at once, whatever error says.
        if (result != null) {
            agent.resultFuture.set(result);
            return;
        }
        agent.log.trace("no waterfall winner (" + error + ") - exchange step once the waterfall is known");
        // The tta timeout may fire before the waterfall is fetched; its exchange entry is needed.
        agent.waterfallFuture.addListener(new Future.Listener<FetchRequest>() {
            @Override
            public void onComplete(FetchRequest request, Throwable error) {
                // The exchange step always waits for the waterfall, even when the tta timeout
                // fired first.
                fetchExchange(request);
            }
        }, agent.executor);
    }

    private void fetchExchange(FetchRequest request) {
        // The session's current key for this request; the creative type and tag below come from
        // it, not from request.key.
        AdKey later = agent.sessionProvider.get().getAdKey(request.key, false);
        Constants.CreativeType creativeType = agent.creativeTypeFor(later);
        // Entries are scanned in waterfall order, and only the first exchange entry of the key's
        // creative type is fetched.
        for (WaterfallEntry entry : request.waterfall.entries) {
            NetworkAdapter adapter = agent.adapterRegistry.getAdapter(entry.network);
            // An entry whose network has no registered adapter gives null, which instanceof
            // rejects.
            if (adapter instanceof ExchangeAdapter && entry.creativeType == creativeType) {
                FetchOptions.Builder builder = FetchOptions.builder(adapter.getNetworkName(), creativeType, entry.getAuctionType());
                // The exchange fetch carries only this key's tag.
                builder.tags = SetUtils.of(new String[]{later.tag});
                FetchOptions fo = agent.sessionProvider.get().prepare(builder.build());
                // The fetch fails after the entry's own timeoutMillis; the callback gets the entry
                // with its network and score to build the result.
                TimeoutFutures.future(adapter.fetch(fo), agent.executor, entry.timeoutMillis, TimeUnit.MILLISECONDS).addListener(new ExchangeFetchCallback(agent, (ExchangeAdapter) adapter, creativeType, owner, entry, entry.network, entry.score), agent.executor);
                return;
            }
        }
        // Reached only when no entry is an exchange entry of this creative type, so the auction
        // fails without an exchange request.
        agent.resultFuture.set(new AuctionAgent.Result("No waterfall entry filled and there is no exchange entry for " + creativeType, owner));
    }
}
