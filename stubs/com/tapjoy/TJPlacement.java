// Stand-in for the Tapjoy SDK's placement, not the SDK: only the members this project calls.
package com.tapjoy;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TJPlacement {
    public enum Answer { CONTENT, NO_CONTENT, FAILURE }

    /** Test switch: how requestContent answers. */
    public static Answer answer = Answer.CONTENT;
    /** Every placement whose content was requested, in order. */
    public static final List<TJPlacement> requested = new CopyOnWriteArrayList<>();

    public final String name;
    public final TJPlacementListener listener;
    public String mediationName;
    public String adapterVersion;
    public HashMap<String, String> auctionData;
    private boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setAuctionData(HashMap<String, String> auctionData) {
        this.auctionData = auctionData;
    }

    public void requestContent() {
        requested.add(this);
        if (answer == Answer.FAILURE) {
            listener.onRequestFailure(this, new TJError(0, "Content request failed for " + name));
            return;
        }
        // Content is ready at once here, while the SDK reports it only after the content has
        // downloaded.
        contentAvailable = answer == Answer.CONTENT;
        listener.onRequestSuccess(this);
        if (contentAvailable) {
            listener.onContentReady(this);
        }
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /** Shows the content once: show, the video of a video listener set meanwhile, dismiss. */
    public void showContent() {
        if (!contentAvailable) {
            return;
        }
        contentAvailable = false;
        listener.onContentShow(this);
        TJVideoListener video = Tapjoy.videoListener;
        if (video != null) {
            video.onVideoStart();
            video.onVideoComplete();
        }
        listener.onContentDismiss(this);
    }
}
