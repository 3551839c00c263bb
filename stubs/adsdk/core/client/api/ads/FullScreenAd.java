/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): the shared part of
 * its reward and interstitial ads. A load completes later on the main looper; show() lays a plain ad
 * over the activity's content: an ad area that can be tapped and a Close button, and for video ads
 * a Skip button and a video that ends after PLAY_MILLIS. An ad can be shown once.
 */
package adsdk.core.client.api.ads;

import adsdk.core.base.manager.AdManager;
import adsdk.core.client.api.request.AdRequest;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class FullScreenAd<A, L extends FullScreenAd.Listener> {
    public static final long PLAY_MILLIS = 15000;
    public static final int ERROR_ACTIVITY_GONE = 3001;
    public static final int ERROR_NOT_READY = 3002;

    public interface Listener {
        void onShow();

        void onClose();

        void onError(int code, String msg);

        void onSkip();

        void onVideoPlayEnd();

        void onClick();
    }

    public interface LoadCallback<A> {
        void onLoaded(A ad);
    }

    protected L listener;
    protected AdRequest request;
    private final boolean video;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable playEnd = this::endVideo;
    private boolean loaded;
    private boolean used;
    private boolean destroyed;
    private View shownView;

    protected FullScreenAd(Activity activity, boolean video) {
        this.video = video;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public void load(AdRequest adRequest, LoadCallback<A> callback) {
        if (!AdManager.isInitialized()) {
            throw new IllegalStateException("AdManager.init has not run");
        }
        if (adRequest == null || TextUtils.isEmpty(adRequest.getAdpId())) {
            throw new IllegalArgumentException("the request has no adpId");
        }
        request = adRequest;
        loaded = false;
        used = false;
        handler.post(() -> {
            if (!destroyed) {
                loaded = true;
                callback.onLoaded((A) this);
            }
        });
    }

    public boolean isValid() {
        return loaded && !used && !destroyed;
    }

    public void show(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            listener.onError(ERROR_ACTIVITY_GONE, "the activity is finishing or destroyed");
            return;
        }
        if (!isValid()) {
            listener.onError(ERROR_NOT_READY, "the ad is not loaded, or was shown or destroyed");
            return;
        }
        used = true;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        TextView area = new TextView(activity);
        area.setText("Ad");
        area.setTextColor(Color.BLACK);
        area.setBackgroundColor(Color.rgb(255, 193, 7));
        area.setGravity(Gravity.CENTER);
        area.setOnClickListener(v -> listener.onClick());
        root.addView(area, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(activity);
        if (video) {
            Button skip = new Button(activity);
            skip.setText("Skip");
            skip.setOnClickListener(v -> {
                handler.removeCallbacks(playEnd);
                bar.removeView(skip);
                listener.onSkip();
            });
            bar.addView(skip);
            handler.postDelayed(playEnd, PLAY_MILLIS);
        }
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            remove();
            listener.onClose();
        });
        bar.addView(close);
        root.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        activity.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
        shownView = root;
        listener.onShow();
    }

    public void destroy() {
        destroyed = true;
        remove();
    }

    /** Called when the video has played to its end. */
    protected void onVideoEnded() {
    }

    private void endVideo() {
        listener.onVideoPlayEnd();
        onVideoEnded();
    }

    private void remove() {
        handler.removeCallbacks(playEnd);
        if (shownView != null && shownView.getParent() != null) {
            ((ViewGroup) shownView.getParent()).removeView(shownView);
        }
        shownView = null;
    }
}
