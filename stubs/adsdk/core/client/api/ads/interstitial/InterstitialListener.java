/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here).
 */
package adsdk.core.client.api.ads.interstitial;

import adsdk.core.client.api.ads.FullScreenAd;

public interface InterstitialListener extends FullScreenAd.Listener {
}
