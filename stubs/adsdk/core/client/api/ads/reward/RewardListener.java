/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here).
 */
package adsdk.core.client.api.ads.reward;

import adsdk.core.client.api.ads.FullScreenAd;

import org.json.JSONObject;

public interface RewardListener extends FullScreenAd.Listener {
    void onReward(JSONObject reward);
}
