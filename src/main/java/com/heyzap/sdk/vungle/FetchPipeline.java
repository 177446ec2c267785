package com.heyzap.sdk.vungle;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.mediation.adapter.NetworkAdapter;

/**
 * One InMobi interstitial fetch: the adapter, what was asked, the future its result goes to and
 * the pipeline's timeout, which fails that result through the timeout handles chained to it.
 */
final class FetchPipeline {

	/**
	 * All four are final and set once by the constructor; fetchAd builds a new pipeline for every
	 * static fetch.
	 */
	final InMobiAdapter adapter;
	final FetchOptions request;
	/**
	 * Receives the fetch's single FetchResult, whether it loaded, failed or timed out.
	 */
	final Future<NetworkAdapter.FetchResult> resultCallback;
	final Future<Void> timeoutFuture;

	FetchPipeline(InMobiAdapter adapter, FetchOptions request, Future<NetworkAdapter.FetchResult> resultCallback, Future<Void> timeoutFuture) {
		this.adapter = adapter;
		this.request = request;
		this.resultCallback = resultCallback;
		this.timeoutFuture = timeoutFuture;
	}
}
