/*
 * Listens for the outcome of the interstitial request that FetchTimeoutTask started. A failure or
 * a null ad becomes a FetchFailure on the pipeline's result callback, and the timeout handle is
 * released. Otherwise it attaches an InMobiAdapter.InMobiInterstitialListener, which holds that
 * handle and callback, to the ad and loads the ad on the main executor. On the success path the
 * handle is not released here; the listener receives it instead.
 */
package com.heyzap.sdk.vungle;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.TimeoutHandle;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.internal.Constants;
import com.heyzap.mediation.adapter.NetworkAdapter;
import com.inmobi.ads.InMobiInterstitial;

import java.util.concurrent.TimeoutException;

final class InterstitialFetchCallback implements Future.Listener {

	final TimeoutHandle timeoutHandle;
	final FetchTimeoutTask fetchTimeoutTask;

	InterstitialFetchCallback(FetchTimeoutTask fetchTimeoutTask, TimeoutHandle timeoutHandle) {
		this.fetchTimeoutTask = fetchTimeoutTask;
		this.timeoutHandle = timeoutHandle;
	}

	@Override
	public void onComplete(Object result, Throwable cause) {
		final InMobiInterstitial interstitial = (InMobiInterstitial) result;
		if (cause != null) {
			// A TimeoutException comes from the 30-second TimeoutFutures wrapper. Any other cause is
			// reported as a network error with its message.
			if (cause instanceof TimeoutException)
				fetchTimeoutTask.fetchPipeline.resultCallback.set(new NetworkAdapter.FetchResult(new FetchFailure(Constants.FetchFailureReason.TIMEOUT, "Timeout when retrieving interstitial")));
			else
				fetchTimeoutTask.fetchPipeline.resultCallback.set(new NetworkAdapter.FetchResult(new FetchFailure(Constants.FetchFailureReason.NETWORK_ERROR, cause.getMessage())));
			// Each early return releases the handle first, because no listener is created on these
			// paths to receive it.
			timeoutHandle.release();
			return;
		}

		// A completed future with no cause but a null ad is reported as UNKNOWN rather than as a
		// network error.
		if (interstitial == null) {
			fetchTimeoutTask.fetchPipeline.resultCallback.set(new NetworkAdapter.FetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, "Interstitial not received")));
			timeoutHandle.release();
			return;
		}

		// The listener is an inner class of the adapter, so it is built through the adapter
		// reference. It receives the still-held handle and the same result callback.
		InMobiAdapter.InMobiInterstitialListener interstitialListener = fetchTimeoutTask.fetchPipeline.adapter.new InMobiInterstitialListener(timeoutHandle, fetchTimeoutTask.fetchPipeline.resultCallback);
		// The same shared extras are set on the ad here and on the request in
		// InterstitialRequestTask.
		interstitial.setExtras(InMobiAdapter.getExtras());
		interstitial.setInterstitialAdListener(interstitialListener);

		// load() is posted to the UI thread executor; this callback itself runs on the adapter's
		// executor.
		fetchTimeoutTask.fetchPipeline.adapter.mainExecutor.submit(new Runnable() {
			@Override
			public void run() {
				interstitial.load();
			}
		});

	}

}
