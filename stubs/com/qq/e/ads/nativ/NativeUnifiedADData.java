/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): one unified ad. Bound to a
 * container, it is exposed once the container is attached and clicked through the click views; a
 * click on an app ad downloads the app (status 4), which finishes (8) and installs (1) over time,
 * or fails (16) when the container is detached first. A bound video starts once its view is
 * attached, pauses while detached and completes after its duration.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NativeUnifiedADData {
    public static final long DOWNLOAD_MILLIS = 3000;
    public static final long INSTALL_MILLIS = 2000;

    private final String url;
    private final int index;
    private final int patternType;
    private final boolean appAd;
    private final int ecpm;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeADEventListener eventListener;
    private int appStatus;
    private boolean exposed;
    private boolean destroyed;
    private long videoLeft;
    private long playStart;
    private boolean videoReady;
    private boolean playing;
    private boolean started;
    private NativeADMediaListener mediaListener;
    private final Runnable videoEnd = () -> {
        playing = false;
        videoLeft = 0;
        mediaListener.onVideoCompleted();
    };

    NativeUnifiedADData(String posId, int index, int patternType, boolean appAd, int ecpm) {
        this.url = "https://ads.invalid/" + posId + "/" + index;
        this.index = index;
        this.patternType = patternType;
        this.appAd = appAd;
        this.ecpm = ecpm;
        this.videoLeft = getVideoDuration();
    }

    public String getTitle() {
        return "Ad " + index;
    }

    public String getDesc() {
        return "Description of ad " + index;
    }

    public String getButtonText() {
        return appAd ? "Download" : "Open";
    }

    public String getIconUrl() {
        return url + "/icon.png";
    }

    public String getImgUrl() {
        return url + "/image.png";
    }

    public List<String> getImgList() {
        List<String> list = new ArrayList<>();
        for (int i = 0; patternType == 3 && i < 3; i++) {
            list.add(url + "/image" + i + ".png");
        }
        return list;
    }

    public int getPictureWidth() {
        return patternType == 3 ? 228 : 1280;
    }

    public int getPictureHeight() {
        return patternType == 3 ? 150 : 720;
    }

    public int getAdPatternType() {
        return patternType;
    }

    public int getVideoDuration() {
        return patternType == 2 ? 15000 + 500 * index : 0;
    }

    public boolean isAppAd() {
        return appAd;
    }

    public NativeUnifiedADAppMiitInfo getAppMiitInfo() {
        return appAd ? new NativeUnifiedADAppMiitInfo("app" + index, 1024L * 1024 * (index + 1)) : null;
    }

    public long getDownloadCount() {
        return appAd ? 1000L * (index + 1) : 0;
    }

    public int getAppScore() {
        return appAd ? 4 : 0;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public int getECPM() {
        return ecpm;
    }

    public boolean isValid() {
        return !destroyed;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.eventListener = listener;
    }

    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams params, List<View> clickViews, List<View> customClickViews) {
        for (List<View> views : new List[] {clickViews, customClickViews}) {
            for (int i = 0; views != null && i < views.size(); i++) {
                views.get(i).setOnClickListener(v -> click());
            }
        }
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                expose();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (appStatus == 4) {
                    handler.removeCallbacksAndMessages(null);
                    changeStatus(16);
                }
            }
        });
        if (container.isAttachedToWindow()) {
            handler.post(this::expose);
        }
    }

    /**
     * The real SDK plays the served video and honours the VideoOption. This stub ignores the
     * option and only times the video's duration to fire the media callbacks.
     */
    public void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener) {
        mediaListener = listener;
        listener.onVideoInit();
        listener.onVideoLoading();
        handler.post(() -> {
            videoReady = true;
            listener.onVideoReady();
            listener.onVideoLoaded(getVideoDuration());
            if (mediaView.isAttachedToWindow()) {
                play();
            }
        });
        mediaView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (videoReady && !playing && videoLeft > 0) {
                    play();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (playing) {
                    playing = false;
                    handler.removeCallbacks(videoEnd);
                    videoLeft -= SystemClock.uptimeMillis() - playStart;
                    listener.onVideoPause();
                }
            }
        });
    }

    /**
     * The real SDK loads the ad's images into these views. This stub paints each view a flat
     * colour and ignores defaultImageRes.
     */
    public void bindImageViews(List<ImageView> imageViews, int defaultImageRes) {
        for (ImageView imageView : imageViews) {
            imageView.setImageDrawable(new ColorDrawable(Color.rgb(100, 181, 246)));
        }
    }

    /**
     * This stub only logs the notice, unlike the real SDK, which reports the bid result to its
     * server.
     */
    public void sendWinNotification(Map<String, Object> notice) {
        Log.i("GDT", "win " + notice);
    }

    public void sendLossNotification(Map<String, Object> notice) {
        Log.i("GDT", "loss " + notice);
    }

    public void destroy() {
        destroyed = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void expose() {
        if (!exposed && !destroyed && eventListener != null) {
            exposed = true;
            eventListener.onADExposed();
        }
    }

    /**
     * The real SDK opens the ad's landing page or starts an actual app download. This stub only
     * reports the click and steps appStatus forward on timers.
     */
    private void click() {
        if (destroyed) {
            eventListener.onADError(new AdError(4003, "the ad was destroyed"));
            return;
        }
        eventListener.onADClicked();
        if (appAd && (appStatus == 0 || appStatus == 16)) {
            changeStatus(4);
            handler.postDelayed(() -> {
                changeStatus(8);
                handler.postDelayed(() -> changeStatus(1), INSTALL_MILLIS);
            }, DOWNLOAD_MILLIS);
        }
    }

    private void changeStatus(int status) {
        appStatus = status;
        eventListener.onADStatusChanged();
    }

    private void play() {
        playing = true;
        playStart = SystemClock.uptimeMillis();
        if (started) {
            mediaListener.onVideoResume();
        } else {
            started = true;
            mediaListener.onVideoStart();
        }
        handler.postDelayed(videoEnd, videoLeft);
    }
}
