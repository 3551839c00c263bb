/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): an interstitial,
 * shown as an ad area with a Close button.
 */
package adsdk.core.client.api.ads.interstitial;

import adsdk.core.client.api.ads.FullScreenAd;

import android.app.Activity;

public class InterstitialAd extends FullScreenAd<InterstitialAd, InterstitialListener> {
    public InterstitialAd(Activity activity) {
        super(activity, false);
    }
}
