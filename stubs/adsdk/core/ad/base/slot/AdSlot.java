/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): one ad placement as
 * the SDK hands it to a network adapter.
 */
package adsdk.core.ad.base.slot;

public class AdSlot {
    private final String slotId;
    private final int width;
    private final int adCount;
    private final boolean expressAd;
    private final boolean supportBidding;

    /** width is in pixels. */
    public AdSlot(String slotId, int width, int adCount, boolean expressAd, boolean supportBidding) {
        this.slotId = slotId;
        this.width = width;
        this.adCount = adCount;
        this.expressAd = expressAd;
        this.supportBidding = supportBidding;
    }

    public String getSlotId() {
        return slotId;
    }

    public int getWidth() {
        return width;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isExpressAd() {
        return expressAd;
    }

    public boolean isSupportBidding() {
        return supportBidding;
    }
}
