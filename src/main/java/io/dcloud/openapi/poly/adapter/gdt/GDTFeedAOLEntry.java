/*
 * Wraps one ad object returned by the ad SDK behind the BaseFeedAd interface. The object is either
 * a ready-made NativeExpressADView or a raw NativeUnifiedADData, and almost every method branches
 * on which of the two it holds. The loader stores it through setAdEntry, so that call must come
 * first; the listener setters also have no effect before it. Bidding outcomes are sent back to the
 * SDK as win or loss notices, and the winning price is kept for render() to pass on to express
 * views. For unified data, getNativeAdInfo exports the ad's assets into an integer-keyed
 * SparseArray, getVideoView creates the MediaView that video ads need, and
 * registerViewForInteraction binds the host's views. The SDK's event and media callbacks are then
 * relayed to the feed callback and to the optional video and download listeners.
 */
package io.dcloud.openapi.poly.adapter.gdt;

import adsdk.core.ad.base.feed.BaseFeedAd;
import adsdk.core.ad.base.listener.AdListeners;
import adsdk.core.ad.base.slot.AdSlot;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GDTFeedAOLEntry extends BaseFeedAd implements NativeADEventListener, NativeADMediaListener {
    /**
     * Holds a NativeExpressADView, a NativeUnifiedADData or null; destroy() resets it to null,
     * after which every type check fails.
     */
    public Object adObject;
    public AdListeners.AppDownloadListener appDownloadListener;
    /**
     * Zero until biddingSuccess runs with an ad present; render() passes it to the express view as
     * its ECPM.
     */
    public int bidPrice;
    /**
     * Created lazily by getVideoView; whether it is non-null decides if registerViewForInteraction
     * binds media or images.
     */
    public MediaView mediaView;
    public AdListeners.VideoAdListener videoAdListener;

    public GDTFeedAOLEntry(AdSlot slot, Activity activity) {
        super(slot, activity);
        this.bidPrice = 0;
    }

    /**
     * The base class is told about every loss, but the SDK is only notified when an ad is held.
     */
    @Override
    public void biddingFail(int winPrice, int highestPrice, int reason) {
        super.biddingFail(winPrice, highestPrice, reason);
        if (this.adObject != null) {
            // The incoming reason is remapped: 2 becomes 1 and any other value becomes 10001, so a
            // loss with reason 5 is reported as 10001.
            reason = reason != 2 ? 10001 : 1;
            Map<String, Object> notice = new HashMap<>();
            notice.put("winPrice", winPrice);
            notice.put("lossReason", reason);
            notice.put("adnId", 2);
            if (this.adObject instanceof NativeExpressADView) {
                ((NativeExpressADView) this.adObject).sendLossNotification(notice);
            } else if (this.adObject instanceof NativeUnifiedADData) {
                ((NativeUnifiedADData) this.adObject).sendLossNotification(notice);
            }
        }
    }

    /**
     * For example, biddingSuccess(300, 250) stores bidPrice 300 and reports expectCostPrice 300
     * and highestLossPrice 250.
     */
    @Override
    public void biddingSuccess(int price, int highestLossPrice) {
        super.biddingSuccess(price, highestLossPrice);
        if (this.adObject != null) {
            // The price is recorded only when an ad is present, so a later render() on an empty
            // entry still has 0.
            this.bidPrice = price;
            Map<String, Object> notice = new HashMap<>();
            notice.put("expectCostPrice", price);
            notice.put("highestLossPrice", highestLossPrice);
            if (this.adObject instanceof NativeExpressADView) {
                ((NativeExpressADView) this.adObject).sendWinNotification(notice);
            } else if (this.adObject instanceof NativeUnifiedADData) {
                ((NativeUnifiedADData) this.adObject).sendWinNotification(notice);
            }
        }
    }

    /**
     * Releases whichever SDK object is held, then drops the reference so that isValid() returns
     * false afterwards.
     */
    @Override
    public void destroy() {
        if (this.adObject instanceof NativeExpressADView) {
            ((NativeExpressADView) this.adObject).destroy();
        } else if (this.adObject instanceof NativeUnifiedADData) {
            ((NativeUnifiedADData) this.adObject).destroy();
        }
        this.adObject = null;
    }

    /**
     * Only unified-data ads report dislikes here; express views report their close through the
     * loader's onADClosed.
     */
    public void dislike(Activity activity) {
        if ((this.adObject instanceof NativeUnifiedADData) && getFeedAdCallback() != null) {
            getFeedAdCallback().onClosed("");
        }
    }

    /**
     * Hands out the express view only while it has no parent. A view that is already attached
     * triggers onRenderFail and onError and yields null, and unified data always yields null.
     */
    @Override
    public View getExpressAdView(Activity activity) {
        if ((this.adObject instanceof View) && ((View) this.adObject).getParent() != null) {
            if (getFeedAdCallback() != null) {
                getFeedAdCallback().onRenderFail();
                getFeedAdCallback().onError();
            }
            return null;
        }
        if (this.adObject instanceof NativeExpressADView) {
            return (NativeExpressADView) this.adObject;
        }
        return null;
    }

    /**
     * Returns an empty array unless unified data is held. Title, button text, description and icon
     * URL go under 1004, 1000, 1001 and 1002, and 1005 is always FALSE.
     */
    @Override
    public SparseArray<Object> getNativeAdInfo() {
        SparseArray<Object> sparseArray = new SparseArray<>();
        if (this.adObject instanceof NativeUnifiedADData) {
            sparseArray.put(1004, ((NativeUnifiedADData) this.adObject).getTitle());
            sparseArray.put(1000, ((NativeUnifiedADData) this.adObject).getButtonText());
            sparseArray.put(1001, ((NativeUnifiedADData) this.adObject).getDesc());
            sparseArray.put(1002, ((NativeUnifiedADData) this.adObject).getIconUrl());
            sparseArray.put(1005, Boolean.FALSE);
            // App ads set 1007 to 1 and add, under 1006, an object whose getters read the SDK's
            // app info; other ads set 1007 to 0 and have no 1006 entry.
            if (((NativeUnifiedADData) this.adObject).isAppAd()) {
                final NativeUnifiedADAppMiitInfo appMiitInfo = ((NativeUnifiedADData) this.adObject).getAppMiitInfo();
                sparseArray.put(1007, 1);
                sparseArray.put(1006, new Object() {
                    public String getApkSize() {
                        // Numeric values are turned into strings by concatenation, so a size of
                        // 2048 becomes "2048".
                        return "" + appMiitInfo.getPackageSizeBytes();
                    }

                    public String getAppDownloadCount() {
                        // Count and score are read from adObject when the getter is called, not
                        // when the array is built.
                        return "" + ((NativeUnifiedADData) adObject).getDownloadCount();
                    }

                    public String getAppName() {
                        return appMiitInfo.getAppName();
                    }

                    public String getAppPackageName() {
                        return "";
                    }

                    public String getAppScore() {
                        return "" + ((NativeUnifiedADData) adObject).getAppScore();
                    }

                    public String getAppVersion() {
                        return appMiitInfo.getVersionName();
                    }

                    public String getDeveloperName() {
                        return appMiitInfo.getAuthorName();
                    }

                    public String getFunctionDescUrl() {
                        return appMiitInfo.getDescriptionUrl();
                    }

                    public String getPermissionInfoUrl() {
                        return appMiitInfo.getPermissionsUrl();
                    }

                    public String getPrivacyUrl() {
                        return appMiitInfo.getPrivacyAgreement();
                    }
                });
            } else {
                sparseArray.put(1007, 0);
            }
            // The pattern type decides 1008: 3 maps to 3 with a list of images, 4 or 1 map to 2
            // with a single image, 2 maps to 1 with a duration, and anything else maps to 0.
            int adPatternType = ((NativeUnifiedADData) this.adObject).getAdPatternType();
            if (adPatternType == 3) {
                sparseArray.put(1008, 3);
                final List<String> imgList = ((NativeUnifiedADData) this.adObject).getImgList();
                List<Object> images = new ArrayList<>();
                // A null or empty image list still stores an empty list under 1009.
                if (imgList != null && imgList.size() > 0) {
                    for (final String imageUrl : imgList) {
                        // Each entry keeps its own URL, but width, height and validity come from
                        // the shared ad, so every image reports the same picture size.
                        images.add(new Object() {
                            public int getHeight() {
                                return ((NativeUnifiedADData) adObject).getPictureHeight();
                            }

                            public String getUrl() {
                                return imageUrl;
                            }

                            public int getWidth() {
                                return ((NativeUnifiedADData) adObject).getPictureWidth();
                            }

                            public boolean isValid() {
                                return ((NativeUnifiedADData) adObject).isValid();
                            }
                        });
                    }
                }
                sparseArray.put(1009, images);
            } else if (adPatternType == 4 || adPatternType == 1) {
                sparseArray.put(1008, 2);
                List<Object> images = new ArrayList<>();
                // The single image reads its URL from getImgUrl each time getUrl is called.
                images.add(new Object() {
                    public int getHeight() {
                        return ((NativeUnifiedADData) adObject).getPictureHeight();
                    }

                    public String getUrl() {
                        return ((NativeUnifiedADData) adObject).getImgUrl();
                    }

                    public int getWidth() {
                        return ((NativeUnifiedADData) adObject).getPictureWidth();
                    }

                    public boolean isValid() {
                        return ((NativeUnifiedADData) adObject).isValid();
                    }
                });
                sparseArray.put(1009, images);
            } else if (adPatternType == 2) {
                sparseArray.put(1008, 1);
                // The duration is divided by 1000.0 as a double, so 15500 becomes 15.5.
                sparseArray.put(1010, ((NativeUnifiedADData) this.adObject).getVideoDuration() / 1000.0d);
            } else {
                sparseArray.put(1008, 0);
            }
        }
        return sparseArray;
    }

    @Override
    public String getType() {
        return "gdt";
    }

    /**
     * Creates the MediaView only once, and only for unified data with pattern type 2; other calls
     * return the existing field, which is null if it was never created.
     */
    public View getVideoView(Activity activity) {
        if ((this.adObject instanceof NativeUnifiedADData) && ((NativeUnifiedADData) this.adObject).getAdPatternType() == 2 && this.mediaView == null) {
            this.mediaView = new MediaView(activity);
        }
        return this.mediaView;
    }

    /**
     * Returns false when no ad is held, including after destroy().
     */
    @Override
    public boolean isValid() {
        if (this.adObject instanceof NativeExpressADView) {
            return ((NativeExpressADView) this.adObject).isValid();
        }
        if (this.adObject instanceof NativeUnifiedADData) {
            return ((NativeUnifiedADData) this.adObject).isValid();
        }
        return false;
    }

    /**
     * Click, error and exposure events from unified data are passed to the feed callback when one
     * is set.
     */
    @Override
    public void onADClicked() {
        if (getFeedAdCallback() != null) {
            getFeedAdCallback().onClick();
        }
    }

    @Override
    public void onADError(AdError adError) {
        if (getFeedAdCallback() != null) {
            getFeedAdCallback().onError();
        }
    }

    @Override
    public void onADExposed() {
        if (getFeedAdCallback() != null) {
            getFeedAdCallback().onShow();
        }
    }

    /**
     * Maps the app status to the download listener: 1 calls onInstalled, 4 calls onDownloadActive,
     * 8 calls onDownloadFinished and 16 calls onDownloadFailed. Any other status, a non-app ad or
     * a missing listener does nothing.
     */
    @Override
    public void onADStatusChanged() {
        if ((this.adObject instanceof NativeUnifiedADData) && ((NativeUnifiedADData) this.adObject).isAppAd()) {
            int appStatus = ((NativeUnifiedADData) this.adObject).getAppStatus();
            if (appStatus != 1) {
                if (appStatus != 4) {
                    if (appStatus != 8) {
                        if (appStatus == 16 && this.appDownloadListener != null) {
                            // The byte counts are the fixed values 100 and 50, and the file and
                            // app names are null.
                            this.appDownloadListener.onDownloadFailed(100L, 50L, null, null);
                            return;
                        }
                        return;
                    } else if (this.appDownloadListener != null) {
                        this.appDownloadListener.onDownloadFinished(100L, null, null);
                        return;
                    } else {
                        return;
                    }
                } else if (this.appDownloadListener != null) {
                    this.appDownloadListener.onDownloadActive(100L, 50L, null, null);
                    return;
                } else {
                    return;
                }
            }
            if (this.appDownloadListener != null) {
                this.appDownloadListener.onInstalled(null, null);
            }
        }
    }

    /**
     * Click, init, loading, ready and stop events are not forwarded; the video listener only
     * receives start, pause, resume, load, complete and error.
     */
    @Override
    public void onVideoClicked() {
    }

    @Override
    public void onVideoCompleted() {
        if (this.videoAdListener != null) {
            this.videoAdListener.onVideoComplete();
        }
    }

    @Override
    public void onVideoError(AdError adError) {
        if (this.videoAdListener != null) {
            // The SDK error's code and message are passed through unchanged.
            this.videoAdListener.onVideoError(adError.getErrorCode(), adError.getErrorMsg());
        }
    }

    @Override
    public void onVideoInit() {
    }

    @Override
    public void onVideoLoaded(int duration) {
        if (this.videoAdListener != null) {
            // The duration is not passed on.
            this.videoAdListener.onVideoLoad();
        }
    }

    @Override
    public void onVideoLoading() {
    }

    @Override
    public void onVideoPause() {
        if (this.videoAdListener != null) {
            this.videoAdListener.onVideoPause();
        }
    }

    @Override
    public void onVideoReady() {
    }

    @Override
    public void onVideoResume() {
        if (this.videoAdListener != null) {
            this.videoAdListener.onVideoResume();
        }
    }

    @Override
    public void onVideoStart() {
        if (this.videoAdListener != null) {
            this.videoAdListener.onVideoStart();
        }
    }

    @Override
    public void onVideoStop() {
    }

    /**
     * Does nothing unless unified data is held. For video ads (pattern 2) getVideoView must have
     * been called first, or the bind is skipped.
     */
    public void registerViewForInteraction(Activity activity, FrameLayout frameLayout, List<View> clickViews, List<View> customClickViews, List<ImageView> imageViews) {
        if (this.adObject instanceof NativeUnifiedADData) {
            // Binding needs a NativeAdContainer. The first call wraps the frame's children in a
            // new one, and later calls reuse the container already at child 0.
            if (this.mediaView != null || ((NativeUnifiedADData) this.adObject).getAdPatternType() != 2) {
                NativeAdContainer nativeAdContainer = null;
                if (frameLayout.getChildAt(0) instanceof NativeAdContainer) {
                    nativeAdContainer = (NativeAdContainer) frameLayout.getChildAt(0);
                    // Keep only the views that were moved into the container on the first bind
                    int i = 0;
                    // The index only advances when a child is kept, because removing a child
                    // shifts the following ones down into the same index.
                    while (i < nativeAdContainer.getChildCount()) {
                        View child = nativeAdContainer.getChildAt(i);
                        if (child != null) {
                            Object tag = child.getTag();
                            if (!(tag instanceof String) || !tag.equals("gdt_view_tag")) {
                                nativeAdContainer.removeView(child);
                                continue;
                            }
                        }
                        i++;
                    }
                } else {
                    NativeAdContainer newContainer = new NativeAdContainer(activity);
                    // Each host view is tagged "gdt_view_tag" as it moves, so the next call can
                    // tell it apart from views added later.
                    while (frameLayout.getChildCount() > 0) {
                        View child = frameLayout.getChildAt(0);
                        child.setTag("gdt_view_tag");
                        // removeViewInLayout detaches the child without asking for a layout pass;
                        // a single removeAllViews and addView follow the loop.
                        frameLayout.removeViewInLayout(child);
                        newContainer.addView(child, newContainer.getChildCount(), child.getLayoutParams());
                    }
                    frameLayout.removeAllViews();
                    frameLayout.addView(newContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    nativeAdContainer = newContainer;
                }
                ((NativeUnifiedADData) this.adObject).setNativeAdEventListener(this);
                ((NativeUnifiedADData) this.adObject).bindAdToView(activity, nativeAdContainer, null, clickViews, customClickViews);
                // Video ads bind the MediaView with autoplay unmuted and user controls off, using
                // this object as the media listener. Other ads bind the image views, but only if a
                // non-empty imageViews is given.
                if (this.mediaView != null) {
                    ((NativeUnifiedADData) this.adObject).bindMediaView(this.mediaView, new VideoOption.Builder().setAutoPlayMuted(false).setEnableUserControl(false).build(), this);
                } else if (((NativeUnifiedADData) this.adObject).getAdPatternType() != 2 && imageViews != null && !imageViews.isEmpty()) {
                    ((NativeUnifiedADData) this.adObject).bindImageViews(imageViews, 0);
                }
            }
        }
    }

    /**
     * An express view that is already attached fails with onRenderFail and onError. A free express
     * view gets bidPrice set as its ECPM before render(). Unified data or a null ad only triggers
     * onRenderFail.
     */
    @Override
    public void render() {
        if ((this.adObject instanceof View) && ((View) this.adObject).getParent() != null) {
            if (getFeedAdCallback() != null) {
                getFeedAdCallback().onRenderFail();
                getFeedAdCallback().onError();
                return;
            }
            return;
        }
        if (this.adObject instanceof NativeExpressADView) {
            ((NativeExpressADView) this.adObject).setBidECPM(this.bidPrice);
            ((NativeExpressADView) this.adObject).render();
        } else if (getFeedAdCallback() != null) {
            getFeedAdCallback().onRenderFail();
        }
    }

    public void setAdEntry(Object obj) {
        this.adObject = obj;
    }

    /**
     * The listener is kept only when unified data is already held; otherwise it is dropped.
     */
    public void setAppDownloadListener(AdListeners.AppDownloadListener listener) {
        if (this.adObject instanceof NativeUnifiedADData) {
            this.appDownloadListener = listener;
        }
    }

    /**
     * The same rule as the download listener applies: before setAdEntry, or for express views, the
     * listener is dropped.
     */
    public void setVideoAdListener(AdListeners.VideoAdListener listener) {
        if (this.adObject instanceof NativeUnifiedADData) {
            this.videoAdListener = listener;
        }
    }
}
