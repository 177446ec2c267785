/*
 * Runs when the previous future completes, treating its result as a TimeoutHandle and attaching
 * the pipeline's result callback to it. It then requests an interstitial from the adapter and
 * passes the outcome, bounded to 30 seconds, to an InterstitialFetchCallback along with a second
 * handle chained to the pipeline's timeout future.
 */
package com.heyzap.sdk.vungle;

import com.heyzap.common.concurrency.Future;
import com.heyzap.common.concurrency.FutureUtils;
import com.heyzap.common.concurrency.TimeoutFutures;
import com.heyzap.common.concurrency.TimeoutHandle;

import java.util.concurrent.TimeUnit;

final class FetchTimeoutTask extends FutureUtils.Callback {

	final FetchPipeline fetchPipeline;

	FetchTimeoutTask(FetchPipeline fetchPipeline, Future previous) {
		super(previous);
		this.fetchPipeline = fetchPipeline;
	}

	@Override
	public void onResult(Object result, Exception cause) {
		TimeoutHandle timeoutHandle = (TimeoutHandle) result;
		timeoutHandle.attach(fetchPipeline.resultCallback, fetchPipeline.adapter.executor);

		TimeoutHandle interstitialFetchTimeoutHandle = FutureUtils.chain(fetchPipeline.timeoutFuture, new TimeoutHandle());

		Future interstitialFuture = fetchPipeline.adapter.requestInterstitial(fetchPipeline.request);

		// The timeout wrapper and the listener both run on the adapter's executor, so the callback
		// never runs on the caller's thread.
		TimeoutFutures.future(interstitialFuture, fetchPipeline.adapter.executor, 30000, TimeUnit.MILLISECONDS).addListener(new InterstitialFetchCallback(this, interstitialFetchTimeoutHandle), fetchPipeline.adapter.executor);
	}

}
