/*
 * Handles completion of an exchange adapter fetch and turns it into the agent's resultFuture. On
 * fill it reads the cached ad for the later state narrowed to one creative type. A programmatic ad
 * is consumed, and its PMN content is loaded into the named PMN adapter and handed to
 * AuctionAgent.fillPmn, whose start listener sets the result. Otherwise adConfig becomes the
 * successful result. No fill yields an error Result that carries the error's message when there is
 * one, and every Result is built with owner rather than agent.
 */
package com.heyzap.mediation.auction;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.mediation.adapter.NetworkAdapter.FetchResult;
import com.heyzap.internal.Constants;
import com.heyzap.internal.SetUtils;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.NetworkAdapter.CachedAd;
import com.heyzap.mediation.config.waterfall.WaterfallEntry;
import com.heyzap.mediation.pmn.PMNAdapter;
import com.heyzap.programmatic.CachedProgrammaticAd;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;
import com.heyzap.sdk.exchange.adapter.ExchangeAdapter;

final class ExchangeFetchCallback implements Future.Listener<FetchResult> {
    final AuctionAgent agent;
    final ExchangeAdapter adapter;
    final Constants.CreativeType creativeType;
    final WaterfallEntry adConfig;
    final double score;
    final String label;
    final AuctionAgent owner;

    ExchangeFetchCallback(final AuctionAgent agent, final ExchangeAdapter adapter, final Constants.CreativeType creativeType, final AuctionAgent owner, final WaterfallEntry adConfig, final String label, final double score) {
        this.agent = agent;
        this.adapter = adapter;
        this.creativeType = creativeType;
        this.owner = owner;
        this.adConfig = adConfig;
        this.label = label;
        this.score = score;
    }

    @Override
    public void onComplete(FetchResult result, Throwable error) {
        agent.log.trace("fetchFuture Completed with result - " + result + " and error - " + error);
        final boolean fillIsAvailable = result != null && result.success;

        boolean isSuccess = fillIsAvailable;

        if (fillIsAvailable) {
            ExchangeAdResponseProgrammatic exchangeResponse = null;
            AdKey state = agent.sessionProvider.get().getAdKey(agent.request.key, false);
            // The key copies the later state but allows only the creative type from
            // creativeTypeFor, for example STATIC for interstitials.
            CachedAd cachedAd = adapter.getCachedAd(new AdKey(state.adUnit, state.tag, state.settings, state.session, SetUtils.of(new Constants.CreativeType[]{agent.creativeTypeFor(state)})));
            if (cachedAd instanceof CachedProgrammaticAd) {
                agent.log.trace("getProgrammaticAd cachedAd = " + cachedAd);
                exchangeResponse = ((CachedProgrammaticAd) cachedAd).response;
                // The programmatic ad is consumed from the exchange cache before its content is
                // loaded.
                adapter.consume(cachedAd);
            }

            if (exchangeResponse != null) {
                PMNAd pmnAd = exchangeResponse.getContent();

                boolean loaded = processPMNExchangeAd(agent, creativeType, pmnAd, exchangeResponse);
                // When loading works, resultFuture is left unset here for fillPmn's start listener
                // to complete.
                if (!loaded) {
                    agent.resultFuture.set(new AuctionAgent.Result("Exchange was unable to load the pmn ad into the adapter for unknown reasons", owner));
                    return;
                }

            } else {

                // Marking adConfig as relied on lets hasAvailableFor report it and keeps the agent
                // from retiring on a later failed result.
                agent.addRelyingOn(adConfig);

                agent.resultFuture.set(new AuctionAgent.Result(adConfig, owner));
            }
        }

        String status = isSuccess ? "success" : "failed: " + error;
        agent.log.trace("fetchExchange finished: " + label + " ct: " + creativeType + " score: " + score + " " + status);

        // Reached only when the fetch gave no fill, since the PMN failure path has already
        // returned.
        if (!isSuccess) {
            AuctionAgent.Result failure;

            if (error != null) {
                failure = new AuctionAgent.Result("Exchange request was unsuccessful - " + error.getMessage(), owner);
            } else {
                failure = new AuctionAgent.Result("Exchange request was unsuccessful because of unknown reasons", owner);
            }

            agent.resultFuture.set(failure);
            agent.log.trace("No luck fetching an ad (" + creativeType + ")...");
        }

    }

    /**
     * Returns false when pmnId has no PMN adapter, when load rejects the response, or when fillPmn
     * finds no matching waterfall entry; only the last step starts a fetch.
     */
    private boolean processPMNExchangeAd(final AuctionAgent agent, final Constants.CreativeType creativeType,
                                         final PMNAd pmnAd, final ExchangeAdResponseProgrammatic exchangeResponse) {
        boolean processed = false;

        String network = pmnAd.pmnId;
        NetworkAdapter pmnAdapter = agent.adapterRegistry.getAdapter(network);

        if (!(pmnAdapter instanceof PMNAdapter)) {
            agent.log.trace("processPMNExchangeAd cannot find PMN adapter for " + network);
            return false;
        }

        PMNAdapter adapter = (PMNAdapter)pmnAdapter;

        if (adapter.load(creativeType, exchangeResponse)) {
            String fillStatus = adapter.getFillValue(creativeType);

            agent.log.trace("processPMNExchangeAd success for network: " + network + " [" + creativeType + "]");
            processed = agent.fillPmn(pmnAd, creativeType, fillStatus);
        } else {
            agent.log.trace("fillPMNResponse failed for network: " + network + " [" + creativeType + "]");
        }

        return processed;
    }


}
