/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): the settings a host
 * hands to AdManager.init.
 */
package adsdk.core.client.api;

public class AdConfig {
    private String appId;
    private String adId;
    private boolean debug;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getAppId() {
        return appId;
    }

    public String getAdId() {
        return adId;
    }

    public boolean isDebug() {
        return debug;
    }
}
