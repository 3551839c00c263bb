/*
 * The unified-data listener of a GDTFeedAOLLoader: wraps each NativeUnifiedADData in a
 * GDTFeedAOLEntry and reports the outcome through the loader, as the loader does for express views.
 */
package io.dcloud.openapi.poly.adapter.gdt;

import adsdk.core.ad.base.feed.BaseFeedAd;
import adsdk.core.ad.base.util.ErrorMessages;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

class GDTNativeAOLLoader implements NativeADUnifiedListener {
    private final GDTFeedAOLLoader loader;

    public GDTNativeAOLLoader(GDTFeedAOLLoader loader) {
        this.loader = loader;
    }

    /**
     * Builds one entry per data and copies its ECPM only when the slot supports bidding. A null or
     * empty list becomes load failure -5004, with the message for code 200000.
     */
    @Override
    public void onADLoaded(List<NativeUnifiedADData> list) {
        if (list != null && list.size() != 0) {
            List<BaseFeedAd> entries = new ArrayList<>();
            for (NativeUnifiedADData nativeUnifiedADData : list) {
                GDTFeedAOLEntry entry = new GDTFeedAOLEntry(loader.getSlot(), loader.getActivity());
                entry.setAdEntry(nativeUnifiedADData);
                if (loader.isSlotSupportBidding()) {
                    entry.setBiddingECPM(nativeUnifiedADData.getECPM());
                }
                entries.add(entry);
            }
            loader.loadSuccess(entries);
            return;
        }
        loader.loadFail(-5004, ErrorMessages.getMessage(200000));
    }

    @Override
    public void onNoAD(AdError adError) {
        loader.loadFail(adError.getErrorCode(), adError.getErrorMsg());
    }
}
