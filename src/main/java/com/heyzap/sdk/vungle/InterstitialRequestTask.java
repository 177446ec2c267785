/*
 * Builds an InMobi ad request for one placement, with the activity monetization context and the
 * adapter's shared extras. It then asks InMobi to request an interstitial for the adapter's
 * activity, reporting to the given request listener.
 */
package com.heyzap.sdk.vungle;

import com.inmobi.ads.InMobiAdRequest;
import com.inmobi.ads.InMobiInterstitial;

final class InterstitialRequestTask implements Runnable {

	final InMobiInterstitial.InterstitialAdRequestListener requestListener;
	final Long placementId;
	final InMobiAdapter adapter;

	InterstitialRequestTask(InMobiAdapter adapter, Long placementId, InMobiInterstitial.InterstitialAdRequestListener interstitialRequestListener) {
		this.adapter = adapter;
		this.placementId = placementId;
		this.requestListener = interstitialRequestListener;
	}

	@Override
	public void run() {
		InMobiAdRequest request = new InMobiAdRequest.Builder(placementId).setMonetizationContext(InMobiAdRequest.MonetizationContext.MONETIZATION_CONTEXT_ACTIVITY).setExtras(InMobiAdapter.getExtras()).build();
		// contextRef.activity is read when the task runs, not when it is constructed.
		InMobiInterstitial.requestAd(adapter.contextRef.activity, request, requestListener);
	}
}
