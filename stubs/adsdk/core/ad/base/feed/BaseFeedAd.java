/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): the base of one feed
 * ad from a network. The host sets the FeedAdCallback that the network's events reach.
 */
package adsdk.core.ad.base.feed;

import adsdk.core.ad.base.slot.AdSlot;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

public abstract class BaseFeedAd {
    public interface FeedAdCallback {
        void onClick();

        void onClosed(String reason);

        void onShow();

        void onRenderFail();

        void onRenderSuccess();

        void onError();
    }

    private final AdSlot slot;
    private final Activity activity;
    private FeedAdCallback feedAdCallback;
    private int biddingECPM;

    public BaseFeedAd(AdSlot slot, Activity activity) {
        this.slot = slot;
        this.activity = activity;
    }

    public FeedAdCallback getFeedAdCallback() {
        return feedAdCallback;
    }

    public void setFeedAdCallback(FeedAdCallback feedAdCallback) {
        this.feedAdCallback = feedAdCallback;
    }

    public int getBiddingECPM() {
        return biddingECPM;
    }

    public void setBiddingECPM(int biddingECPM) {
        this.biddingECPM = biddingECPM;
    }

    /** The SDK's own record of the outcome; the stand-in keeps none. */
    public void biddingSuccess(int price, int highestLossPrice) {
    }

    public void biddingFail(int winPrice, int highestPrice, int reason) {
    }

    public abstract void destroy();

    public abstract View getExpressAdView(Activity activity);

    public abstract SparseArray<Object> getNativeAdInfo();

    public abstract String getType();

    public abstract boolean isValid();

    public abstract void render();
}
