/*
 * Stand-in for the adsdk.core mediation SDK (an ad service, not rebuilt here): the listeners a host
 * sets on a feed ad for app downloads and video playback.
 */
package adsdk.core.ad.base.listener;

public final class AdListeners {
    private AdListeners() {
    }

    public interface AppDownloadListener {
        void onDownloadActive(long totalBytes, long currentBytes, String fileName, String appName);

        void onDownloadFailed(long totalBytes, long currentBytes, String fileName, String appName);

        void onDownloadFinished(long totalBytes, String fileName, String appName);

        void onInstalled(String fileName, String appName);
    }

    public interface VideoAdListener {
        void onVideoLoad();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoComplete();

        void onVideoError(int code, String msg);
    }
}
