/*
 * Network adapter for the exchange. readConfig requires a url, start completes at once, and each
 * fetch runs one blocking HTTP POST on a new thread. The body carries the creative type and one
 * bid from each registered PMN adapter that is started and has info for that type. A reply naming
 * a PMN network becomes a CachedProgrammaticAd; any other 200 reply becomes an ExchangeAd.
 * Exceptions turn into NETWORK_ERROR, and statuses other than 200 or 204 into REMOTE_ERROR.
 */
package com.heyzap.sdk.exchange.adapter;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.fyber.inneractive.sdk.i.g;
import com.heyzap.common.concurrency.Future;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.AdKey;
import com.heyzap.common.lifecycle.AdapterState;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.MediationAdImpressionData;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.mediation.ShowConfig;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.heyzap.mediation.adapter.config.ConfigurationException;
import com.heyzap.mediation.availability.AvailabilityNotifier;
import com.heyzap.mediation.pmn.PMNAdapter;
import com.heyzap.mediation.pmn.PMNInfo;
import com.heyzap.mediation.show.ShowParams;
import com.heyzap.programmatic.CachedProgrammaticAd;
import com.heyzap.sdk.ads.ExchangeAdResponseProgrammatic;
import com.heyzap.sdk.ads.PMNAd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Asks the exchange server (its "url" setting) for an ad. The request carries the bids of the
 * started PMN networks; the answer is a programmatic ad for one of them, a plain exchange ad, or
 * no fill (204).
 */
public final class ExchangeAdapter extends NetworkAdapter {
    /**
     * The shared registry is read on every fetch, so adapters registered after this one still bid.
     */
    private final AvailabilityNotifier registry;
    /**
     * Set by readConfig, which throws rather than leave it null.
     */
    private String url;

    public ExchangeAdapter(AvailabilityNotifier registry) {
        this.registry = registry;
    }

    @Override
    public Boolean isOnClasspath() {
        return true;
    }

    @Override
    public String getName() {
        return "Exchange";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getNetworkName() {
        return "exchange";
    }

    @Override
    public EnumSet<Constants.AdUnit> getSupportedAdUnits() {
        return EnumSet.of(Constants.AdUnit.INTERSTITIAL, Constants.AdUnit.VIDEO, Constants.AdUnit.INCENTIVIZED);
    }

    @Override
    public EnumSet<Constants.AdUnit> getEnabledAdUnits() {
        // Every supported unit counts as enabled; no setting turns one off.
        return getSupportedAdUnits();
    }

    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // Keeps the supported units whose creative types include the given one, and is empty when
        // none do.
        EnumSet<Constants.AdUnit> adUnits = EnumSet.noneOf(Constants.AdUnit.class);
        for (Constants.AdUnit adUnit : getSupportedAdUnits()) {
            if (adUnit.creativeTypes().contains(creativeType)) {
                adUnits.add(adUnit);
            }
        }
        return adUnits;
    }

    @Override
    protected void readConfig() throws ConfigurationException {
        // getValue returns null both for a missing key and for a JSON null, so both are rejected.
        url = configuration.getValue("url");
        if (url == null) {
            throw new ConfigurationException("Exchange: url missing");
        }
    }

    @Override
    protected void onStart() {
        // Nothing needs starting, so the start future is completed right away with STARTED.
        startFuture.set(AdapterState.STARTED);
    }

    @Override
    protected Future<FetchResult> fetchAd(final FetchOptions fetchOptions) {
        final Future<FetchResult> future = Future.create();
        // the request blocks; a thread of its own keeps it off the executor the registry and auction share
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    future.set(request(fetchOptions.creativeType));
                } catch (Exception e) {
                    Logger.error("Exchange request failed", e);
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of failing.
                    future.set(new FetchResult(new FetchFailure(Constants.FetchFailureReason.NETWORK_ERROR, String.valueOf(e.getMessage()))));
                }
            }
        }).start();
        return future;
    }

    private FetchResult request(Constants.CreativeType creativeType) throws Exception {
        JSONArray bids = new JSONArray();
        for (NetworkAdapter adapter : registry.getAdapters()) {
            // Only started PMN adapters are asked, and those whose getInfo returns null for this
            // creative type are skipped. For example, two started PMN adapters where one returns
            // null give a pmn array with a single bid.
            PMNInfo info = adapter instanceof PMNAdapter && adapter.isStarted() ? ((PMNAdapter) adapter).getInfo(creativeType) : null;
            if (info != null) {
                bids.put(new JSONObject().put("network", info.network).put("creative_type", info.creativeType.name())
                        .put("app_key", info.appKey).put("placement", info.placementId).put("token", info.token));
            }
        }
        // With no bidders the request still goes out, with an empty pmn array.
        JSONObject body = new JSONObject().put("creative_type", creativeType.name()).put("pmn", bids);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // setDoOutput must be called before getOutputStream, or getOutputStream throws.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written and the stream closed before the status is read. getResponseCode
            // then blocks until the server answers.
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return FetchResult.NO_FILL;
            }
            // For example, a 500 answer becomes REMOTE_ERROR with the message "Exchange answered
            // 500".
            if (status != HttpURLConnection.HTTP_OK) {
                return new FetchResult(new FetchFailure(Constants.FetchFailureReason.REMOTE_ERROR, "Exchange answered " + status));
            }
            JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // getString throws JSONException when ad_markup is missing, and fetchAd reports that
            // as a NETWORK_ERROR.
            String adMarkup = answer.getString("ad_markup");
            // optJSONObject gives null when pmn is absent or not an object, and the answer then
            // becomes a plain exchange ad.
            JSONObject pmn = answer.optJSONObject("pmn");
            if (pmn != null) {
                // The PMN network sets the ad unit of the impression (forAdUnit) when it loads the ad.
                PMNAd pmnAd = new PMNAd(pmn.getString("network"), new g());
                // The answer's pmn network becomes the ad's pmnId. A pmn object without a network
                // throws and ends as a NETWORK_ERROR.
                return new FetchResult(new CachedProgrammaticAd(new ExchangeAdResponseProgrammatic(pmnAd, adMarkup, new MediationAdImpressionData(Constants.AdUnit.UNKNOWN))));
            }
            return new FetchResult(new ExchangeAd(adMarkup));
        } finally {
            // Runs on every path, including the no-fill, error and exception exits.
            connection.disconnect();
        }
    }

    @Override
    public List<String> getRequiredPermissions() {
        return Collections.singletonList("android.permission.INTERNET");
    }

    @Override
    public List<String> getRequiredActivities() {
        return Collections.emptyList();
    }

    /** A plain exchange ad: its markup is shown in a web view over the activity. */
    final class ExchangeAd implements CachedAd {
        final String adMarkup;

        ExchangeAd(String adMarkup) {
            this.adMarkup = adMarkup;
        }

        @Override
        public AdDisplay show(final ShowParams showParams, ShowConfig showConfig, AdKey adKey) {
            final AdDisplay display = new AdDisplay(new MediationAdImpressionData(adKey.adUnit));
            // Without an activity the display fails at once, and nothing is posted to the main
            // thread.
            if (showParams.activity == null) {
                display.displayResult.set(new DisplayResult("No activity to show the exchange ad in"));
                return display;
            }
            // View work is posted to mainExecutor, so the display is returned before the ad is on
            // screen, and callers must watch displayResult for the outcome.
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    WebView view = new WebView(showParams.activity);
                    view.loadDataWithBaseURL(null, adMarkup, "text/html", "UTF-8", null);
                    // The web view fills the activity's whole content area, on top of its existing
                    // views.
                    showParams.activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Success is reported only after the view has been added.
                    display.displayResult.set(new DisplayResult(display.impressionData));
                }
            });
            return display;
        }

        @Override
        public void setShowListener(ShowListener showListener) {
        }
    }
}
