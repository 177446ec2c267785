/*
 * Runs one auction agent per ad key. addFetch counts a non-banner fetch and then returns the live
 * agent for that key, creating and starting a new one when none is stored or the stored one is
 * retired or finished. Each new agent gets a fetch request built from the first load rule that
 * matches its key and the mediator's fetch count for its ad unit, or from the default rule when
 * none matches. configureFromJson appends rules from JSON. When a network's availability changes,
 * agents that rely on it are retired and replaced under the same key, and callers read the current
 * agent's result through getFetchFuture.
 */
package com.heyzap.mediation.auction;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.FutureFactory;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.ValueProvider;
import com.heyzap.mediation.Mediator;
import com.heyzap.mediation.networks.availability.AvailabilityObserver;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.config.MediationConfig;
import com.heyzap.mediation.agent.AgentFactory;
import com.heyzap.sdk.session.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides when fetches should be made and creates and dispatches them.
 * Implements the "last look" auction.
 */
public final class LastLookFetchDispatch {
    /** Active auction agents by ad key. */
    public final Map<AdKey, AuctionAgent> agents = new HashMap<>();
    /** Number of fetches requested per ad key. */
    private final Map<AdKey, AtomicInteger> fetchCounts = new HashMap<>();
    /**
     * options and agentFactory, like the fields declared further down, are handed to every new
     * AuctionAgent in createAgent.
     */
    private final FutureFactory.FutureFactoryOptions options;
    private final AgentFactory agentFactory;
    public final Mediator mediator;

    /**
     * findRule checks rules in list order, so an earlier rule wins over a later one that also
     * matches; configureFromJson only appends to this list and never clears it.
     */
    private List<LoadRule> rules = new ArrayList<>();
    /**
     * Used when no rule matches; its three numbers equal the defaults configureFromJson applies
     * for a missing tta, fetch_count and showable_fetch_count, in that order.
     */
    private LoadRule defaultRule = new LoadRule(60, 2, 1, null);

    public LastLookFetchDispatch(AvailabilityNotifier availabilityNotifier,
            ValueProvider<Session> sessionProvider, MediationConfig config,
            ScheduledExecutorService scheduler, FutureFactory.FutureFactoryOptions options,
            AgentFactory agentFactory, Mediator mediator)
    {
        this.availabilityNotifier = availabilityNotifier;
        this.sessionProvider = sessionProvider;
        this.config = config;
        this.scheduler = scheduler;
        this.options = options;
        this.agentFactory = agentFactory;
        this.mediator = mediator;

        // Registered in the constructor, before any agent exists, so the listener sees
        // availability changes for every agent created afterwards.
        availabilityNotifier.addObserver(new AvailabilityListener());
    }

    /**
     * Returns the current agent's result future when that agent exists and is not retired, even if
     * the future is already done. Otherwise it returns Future.indefinite() rather than null.
     */
    public final Future<AuctionAgent.Result> getFetchFuture(AdKey key) {
        AuctionAgent agent = agents.get(key);
        if (agent != null && !agent.retired) {
            return agent.resultFuture;
        }
        Logger.debug("LastLookFetchDispatch - agent could not be found - returning indefinite future");
        return Future.indefinite();
    }

    public final AuctionAgent addFetch(AdKey key) {
        // Banner fetches skip both the per-key count and the mediator count, but they still reach
        // getOrCreateAgent.
        if (key.adUnit != Constants.AdUnit.BANNER) {
            Logger.debug("LastLookFetchDispatch - addFetch: "+key.adUnit+", "+key.tag);
            // A missing entry starts a new counter at zero, so the first fetch for a key stores 1;
            // the put below is needed because the new counter is not yet in the map.
            AtomicInteger count = fetchCounts.get(key);
            if(count==null){
                count = new AtomicInteger();
            }
            count.incrementAndGet();
            // The mediator count is updated before getOrCreateAgent, so a new agent's createAgent
            // reads fetchCountFor only after this call.
            mediator.countFetch(key.adUnit);
            fetchCounts.put(key, count);
            Logger.debug("LastLookFetchDispatch - addFetch agent map size " + fetchCounts.size() + " placed a new entry for " + key);
        }
        return getOrCreateAgent(key);
    }

    /**
     * Synchronized on this instance, like the availability listener's block, so the two never
     * replace a key's agent at the same time. Example: if the stored agent's resultFuture is done,
     * a second addFetch for the same key builds and starts a fresh agent rather than reusing the
     * finished one.
     */
    private synchronized AuctionAgent getOrCreateAgent(AdKey key) {
        AuctionAgent agent = agents.get(key);

        // if we have no agent, or if the agent is done (retired / finished), replace it!
        if (agent == null || agent.retired || agent.resultFuture.isDone()) {
            agent = createAgent(key);
            markStarted(agent);
        }

        return agent;
    }

    final AuctionAgent createAgent(AdKey key) {
        // The rule is chosen with the mediator's fetch count for the key's ad unit, which is the
        // value ordinal filters are compared against, not the per-key count in fetchCounts.
        FetchRequest request = new FetchRequest(key, findRule(key, mediator.fetchCountFor(key.adUnit)));
        AuctionAgent agent = new AuctionAgent(request, agentFactory,
                sessionProvider, availabilityNotifier, config, options, new FetchCallback(), scheduler);

        Logger.debug("LastLookFetchDispatch - dispatchFetches created agent (" + agent + ") for DisplayOptions - " + key);
        // Overwrites any earlier agent stored for the key, so a caller that needs the old agent
        // must read it first.
        agents.put(key, agent);
        return agent;
    }

    /**
     * Sets the request's start time before calling advance, so the agent already has a start time
     * when advance runs.
     */
    static void markStarted(AuctionAgent agent) {
        agent.request.startTime = System.currentTimeMillis();
        agent.advance();
    }

    /**
     * Returns the first rule whose filter accepts the key; a null filter, or a null list inside a
     * filter, accepts anything. Example: with rules [tags ["home"], ordinals [1]] then [no lists],
     * tag "home" with count 1 gets the first rule, while tag "home" with count 2 falls through to
     * the second, which matches every key, so defaultRule is reached only when no rule accepts.
     */
    public final LoadRule findRule(AdKey key, int fetchCount) {
        Logger.debug("LastLookFetchDispatch - getLoadOptionsForFetch: "+key.adUnit+", "+key.tag);
        for(LoadRule rule : rules){
            boolean match = true;
            if(rule.filter!=null){
                match = ((rule.filter.adUnits==null) || (rule.filter.adUnits.contains(key.adUnit))) &&
                        ((rule.filter.tags==null) || (rule.filter.tags.contains(key.tag))) &&
                        ((rule.filter.ordinals==null) || (rule.filter.ordinals.contains(fetchCount)));
            }

            if(match){
                return rule;
            }
        }

        return defaultRule;
    }

    /**
     * Appends one rule per array element. Every parsed rule gets a non-null filter, and a rule
     * without a "filter" object has all three lists null, so it matches every key. An element
     * whose fields fail with JSONException is logged and skipped, but getJSONObject(i) sits
     * outside the try, so a non-object element throws out of the method after earlier rules have
     * been added.
     */
    public final void configureFromJson(JSONArray ruleArray) throws JSONException {
        Logger.debug("LastLookFetchDispatch - configureFromJson");
        for(int i = 0; i < ruleArray.length(); i++){
            JSONObject ruleObject = ruleArray.getJSONObject(i);
            try{
                int tta = ruleObject.optInt("tta", 60);
                int fetchLimit = ruleObject.optInt("fetch_count", 2);
                int showLimit = ruleObject.optInt("showable_fetch_count", 1);

                List<Integer> ordinals = null;
                List<String> tags = null;
                List<Constants.AdUnit> adUnits = null;

                JSONObject filterObject = ruleObject.optJSONObject("filter");
                if(filterObject!=null){
                    JSONArray ordinalArray = filterObject.optJSONArray("ordinals");
                    if(ordinalArray!=null){
                        ordinals = new ArrayList<>();
                        for(int j=0;j<ordinalArray.length();j++){
                            ordinals.add(ordinalArray.getInt(j));
                        }
                    }
                    JSONArray tagArray = filterObject.optJSONArray("tags");
                    if(tagArray!=null){
                        tags = new ArrayList<>();
                        for(int j=0;j<tagArray.length();j++){
                            tags.add(tagArray.getString(j));
                        }
                    }
                    JSONArray adUnitArray = filterObject.optJSONArray("ad_units");
                    if(adUnitArray!=null){
                        adUnits = new ArrayList<>();
                        for(int j=0;j<adUnitArray.length();j++){
                            // Names are upper-cased with Locale.US, so "banner" maps to BANNER
                            // whatever the device locale is.
                            adUnits.add(Constants.AdUnit.valueOf(adUnitArray.getString(j).toUpperCase(Locale.US)));
                        }
                    }
                }
                LoadRule newRule = new LoadRule(tta, fetchLimit, showLimit, new LoadRule.RuleFilter(tags, adUnits, ordinals));
                rules.add(newRule);
            }catch(JSONException e){
                Logger.warn("LastLookFetchDispatch - could not parse rule, skipping: "+ruleObject);
            }
        }
    }

    private final ValueProvider<Session> sessionProvider;

    private final AvailabilityNotifier availabilityNotifier;

    public final MediationConfig config;

    private final ScheduledExecutorService scheduler;

    /** Retires and restarts agents that rely on a network whose availability changed. */
    private final class AvailabilityListener implements AvailabilityObserver {
        @Override
        public final void onAvailabilityChanged(String tag, String network, Constants.CreativeType ct) {
            Logger.debug("LastLookFetchDispatch - availability changed - " + network + ": " + ct + " a = " + false);

            // A null tag affects every agent relying on the network; otherwise only the agents of
            // the changed tag.
            // Held like getOrCreateAgent, since this runs on the registry's executor.
            synchronized (LastLookFetchDispatch.this) {
                // createAgent stores the replacement under an existing key, which changes that
                // HashMap entry's value without adding a key, so the loop over values() carries
                // on.
                for (AuctionAgent agent : agents.values()) {
                    // if the agent is relying on this network, kill it and start a new one
                    if (agent.hasAvailableFor(network, ct)
                            && (tag == null || tag.equals(agent.request.key.tag)))
                    {
                        Logger.debug("[created agent] tag " + tag + " is retiring agent " + agent + " because it relies on " + network + " ct=" + ct);
                        // The old agent is retired before its replacement is built from the same
                        // key, so the new request goes through findRule again with the current
                        // fetch count.
                        agent.retire();
                        agent.log.append("...and restarting it as well (" + agent + ") ");
                        // mark our new agent as having "started"
                        markStarted(LastLookFetchDispatch.this.createAgent(agent.request.key));
                    }
                }
            }
        }
    }

    final class FetchCallback {
    }
}
