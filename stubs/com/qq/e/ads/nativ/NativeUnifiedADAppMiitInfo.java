/*
 * Stand-in for the GDT ad SDK (an ad service, not rebuilt here): what an app ad tells of its app.
 */
package com.qq.e.ads.nativ;

public class NativeUnifiedADAppMiitInfo {
    private final String appName;
    private final long packageSizeBytes;

    NativeUnifiedADAppMiitInfo(String appName, long packageSizeBytes) {
        this.appName = appName;
        this.packageSizeBytes = packageSizeBytes;
    }

    public String getAppName() {
        return appName;
    }

    public String getAuthorName() {
        return appName + " developer";
    }

    public long getPackageSizeBytes() {
        return packageSizeBytes;
    }

    public String getVersionName() {
        return "1.0";
    }

    public String getDescriptionUrl() {
        return "https://ads.invalid/" + appName + "/description";
    }

    public String getPermissionsUrl() {
        return "https://ads.invalid/" + appName + "/permissions";
    }

    public String getPrivacyAgreement() {
        return "https://ads.invalid/" + appName + "/privacy";
    }
}
