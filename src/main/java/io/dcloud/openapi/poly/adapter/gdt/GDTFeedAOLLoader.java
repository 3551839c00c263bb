/*
 * Requests feed ads from the SDK and wraps each result in a GDTFeedAOLEntry. load() starts the SDK
 * asynchronously. Once it has started, load() converts the slot width, starts the load timer and
 * asks for either express views, with this loader as listener, or unified data, handled by a
 * GDTNativeAOLLoader built around this loader. Each express view stores its entry as its tag, so
 * the view callbacks below can route events to that entry's feed callback.
 */
package io.dcloud.openapi.poly.adapter.gdt;

import adsdk.core.ad.base.feed.BaseFeedAd;
import adsdk.core.ad.base.feed.BaseFeedLoader;
import adsdk.core.ad.base.slot.AdSlot;
import adsdk.core.ad.base.util.ErrorMessages;
import adsdk.core.ad.base.util.ScreenUtils;

import android.app.Activity;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

class GDTFeedAOLLoader extends BaseFeedLoader implements NativeExpressAD.NativeExpressADListener {
    public GDTFeedAOLLoader(AdSlot slot, Activity activity) {
        super(slot, activity);
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getType() {
        return "gdt";
    }

    @Override
    public void init(String appId, String appKey) {
        // Only the app id reaches GDTInit; appKey is ignored.
        GDTInit.getInstance().init(getActivity(), appId);
    }

    /**
     * Always false; validity is checked per loaded entry instead.
     */
    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public void load() {
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartFailed(Exception exc) {
                // A failed SDK start is reported as load failure -4001 with the exception's
                // message.
                loadFail(-4001, exc.getMessage());
            }

            @Override
            public void onStartSuccess() {
                // Runs only after the SDK has started; the converted slot width sizes the express
                // ad.
                int width = (int) ScreenUtils.convertSize(getSlot().getWidth(), getActivity(), true, true);
                startLoadTime();
                // The slot type decides the path: express ads are rendered by the SDK, while
                // unified data goes to the other listener for the host to lay out.
                if (isExpressAd()) {
                    NativeExpressAD nativeExpressAD = new NativeExpressAD(getActivity(), new ADSize(width, -2), getSlotId(), GDTFeedAOLLoader.this);
                    // Requests as many ads as the slot's ad count.
                    nativeExpressAD.loadAD(getSlot().getAdCount());
                    return;
                }
                NativeUnifiedAD nativeUnifiedAD = new NativeUnifiedAD(getActivity(), getSlotId(), new GDTNativeAOLLoader(GDTFeedAOLLoader.this));
                nativeUnifiedAD.loadData(getSlot().getAdCount());
            }
        });
    }

    @Override
    public void onADClicked(NativeExpressADView nativeExpressADView) {
        // The tag set in onADLoaded leads back to the entry that owns this view.
        BaseFeedAd entry = (GDTFeedAOLEntry) nativeExpressADView.getTag();
        if (entry.getFeedAdCallback() != null) {
            entry.getFeedAdCallback().onClick();
        }
    }

    @Override
    public void onADClosed(NativeExpressADView nativeExpressADView) {
        BaseFeedAd entry = (GDTFeedAOLEntry) nativeExpressADView.getTag();
        if (entry.getFeedAdCallback() != null) {
            entry.getFeedAdCallback().onClosed("");
        }
    }

    @Override
    public void onADExposure(NativeExpressADView nativeExpressADView) {
        BaseFeedAd entry = (GDTFeedAOLEntry) nativeExpressADView.getTag();
        if (entry.getFeedAdCallback() != null) {
            entry.getFeedAdCallback().onShow();
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
    }

    /**
     * Builds one entry per view and copies its ECPM only when the slot supports bidding. A null or
     * empty list becomes load failure -5004, with the message for code 200000.
     */
    @Override
    public void onADLoaded(List<NativeExpressADView> list) {
        if (list != null && list.size() != 0) {
            List<BaseFeedAd> entries = new ArrayList<>();
            for (NativeExpressADView nativeExpressADView : list) {
                GDTFeedAOLEntry entry = new GDTFeedAOLEntry(getSlot(), getActivity());
                entry.setAdEntry(nativeExpressADView);
                if (isSlotSupportBidding()) {
                    entry.setBiddingECPM(nativeExpressADView.getECPM());
                }
                entries.add(entry);
                // The tag must be set before any view callback fires, because each callback casts
                // it back to the entry.
                nativeExpressADView.setTag(entry);
            }
            loadSuccess(entries);
            return;
        }
        loadFail(-5004, ErrorMessages.getMessage(200000));
    }

    @Override
    public void onNoAD(AdError adError) {
        // The SDK's error code and message are passed through as the load failure.
        loadFail(adError.getErrorCode(), adError.getErrorMsg());
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        BaseFeedAd entry = (GDTFeedAOLEntry) nativeExpressADView.getTag();
        if (entry.getFeedAdCallback() != null) {
            entry.getFeedAdCallback().onRenderFail();
        }
    }

    @Override
    public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
        BaseFeedAd entry = (GDTFeedAOLEntry) nativeExpressADView.getTag();
        if (entry.getFeedAdCallback() != null) {
            entry.getFeedAdCallback().onRenderSuccess();
        }
    }
}
