/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): what one ad load asks
 * for.
 */
package adsdk.core.client.api.request;

public class AdRequest {
    private final String adpId;
    private final String userId;
    private final String extraParams;

    private AdRequest(Builder builder) {
        this.adpId = builder.adpId;
        this.userId = builder.userId;
        this.extraParams = builder.extraParams;
    }

    public String getAdpId() {
        return adpId;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtraParams() {
        return extraParams;
    }

    public static class Builder {
        private String adpId;
        private String userId;
        private String extraParams;

        public Builder setAdpId(String adpId) {
            this.adpId = adpId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setExtraParams(String extraParams) {
            this.extraParams = extraParams;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
