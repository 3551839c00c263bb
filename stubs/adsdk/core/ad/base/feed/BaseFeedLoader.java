/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): the base of a
 * network's feed loader. The SDK builds the loader for a slot, sets the LoadListener that waits for
 * the outcome, calls init and then load; the loader answers with loadSuccess or loadFail.
 */
package adsdk.core.ad.base.feed;

import adsdk.core.ad.base.slot.AdSlot;

import android.app.Activity;
import android.os.SystemClock;

import java.util.List;

public abstract class BaseFeedLoader {
    public interface LoadListener {
        void onLoaded(List<BaseFeedAd> ads, long loadMillis);

        void onFailed(int code, String msg);
    }

    private final AdSlot slot;
    private final Activity activity;
    private LoadListener loadListener;
    private long loadStart;

    public BaseFeedLoader(AdSlot slot, Activity activity) {
        this.slot = slot;
        this.activity = activity;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public AdSlot getSlot() {
        return slot;
    }

    public String getSlotId() {
        return slot.getSlotId();
    }

    public boolean isExpressAd() {
        return slot.isExpressAd();
    }

    public boolean isSlotSupportBidding() {
        return slot.isSupportBidding();
    }

    public void startLoadTime() {
        loadStart = SystemClock.uptimeMillis();
    }

    public void loadSuccess(List<BaseFeedAd> ads) {
        if (loadListener != null) {
            loadListener.onLoaded(ads, SystemClock.uptimeMillis() - loadStart);
        }
    }

    public void loadFail(int code, String msg) {
        if (loadListener != null) {
            loadListener.onFailed(code, msg);
        }
    }

    public abstract void init(String appId, String appKey);

    public abstract void load();

    public abstract void destroy();

    public abstract String getType();

    public abstract boolean isValid();
}
