/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): keeps the config it
 * was initialised with; ads refuse to load until it has one.
 */
package adsdk.core.base.manager;

import adsdk.core.client.api.AdConfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class AdManager {
    private static AdConfig config;

    /** SDK-level messages; the stand-in has none to send. */
    public interface Callback {
        void onMessage(String message);
    }

    private AdManager() {
    }

    public static synchronized void init(Context context, AdConfig adConfig) {
        if (context == null || adConfig == null || TextUtils.isEmpty(adConfig.getAppId()) || TextUtils.isEmpty(adConfig.getAdId())) {
            throw new IllegalArgumentException("AdManager.init needs a context, an appId and an adId");
        }
        config = adConfig;
        if (adConfig.isDebug()) {
            Log.d("AdManager", "init appId=" + adConfig.getAppId() + " adId=" + adConfig.getAdId());
        }
    }

    /** An SDK-wide switch that the stand-in does not act on. */
    public static void setFlag(Context context, Boolean value) {
    }

    public static void setCallback(Callback callback) {
    }

    public static synchronized boolean isInitialized() {
        return config != null;
    }
}
