/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): a reward video that
 * grants its reward once it has played to the end. The ad is served through the GDT adapter, the
 * one network this module ships, so that is the reward's provider.
 */
package adsdk.core.client.api.ads.reward;

import adsdk.core.client.api.ads.FullScreenAd;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardAd extends FullScreenAd<RewardAd, RewardListener> {
    public static final String PROVIDER = "gdt";

    public RewardAd(Activity activity) {
        super(activity, true);
    }

    @Override
    protected void onVideoEnded() {
        JSONObject reward = new JSONObject();
        try {
            reward.put("provider", PROVIDER);
            reward.put("adpid", request.getAdpId());
            reward.putOpt("userId", request.getUserId());
            reward.putOpt("extra", request.getExtraParams());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onReward(reward);
    }
}
