/*
 * Records feed ad callbacks as plain names, so a callback sequence can be compared with a list of
 * strings. One instance can serve as feed callback, download listener and video listener at once,
 * which is how GDTFeedExample uses it.
 */
package io.dcloud.openapi.poly.adapter.gdt

import adsdk.core.ad.base.feed.BaseFeedAd
import adsdk.core.ad.base.listener.AdListeners

/** Hands the name of each feed, download and video callback to [sink]. */
class FeedEvents(private val sink: (String) -> Unit) :
    BaseFeedAd.FeedAdCallback, AdListeners.AppDownloadListener, AdListeners.VideoAdListener {
    override fun onClick() = sink("click")
    /**
     * The close reason is dropped, so tests only see that a close happened.
     */
    override fun onClosed(reason: String?) = sink("closed")
    override fun onShow() = sink("show")
    override fun onRenderFail() = sink("renderFail")
    override fun onRenderSuccess() = sink("renderSuccess")
    override fun onError() = sink("error")
    /**
     * Byte counts, file names and app names are dropped; tests check only the order of the
     * download stages.
     */
    override fun onDownloadActive(totalBytes: Long, currentBytes: Long, fileName: String?, appName: String?) = sink("downloadActive")
    override fun onDownloadFailed(totalBytes: Long, currentBytes: Long, fileName: String?, appName: String?) = sink("downloadFailed")
    override fun onDownloadFinished(totalBytes: Long, fileName: String?, appName: String?) = sink("downloadFinished")
    override fun onInstalled(fileName: String?, appName: String?) = sink("installed")
    override fun onVideoLoad() = sink("videoLoad")
    override fun onVideoStart() = sink("videoStart")
    override fun onVideoPause() = sink("videoPause")
    override fun onVideoResume() = sink("videoResume")
    override fun onVideoComplete() = sink("videoComplete")
    override fun onVideoError(code: Int, msg: String?) = sink("videoError")
}
