/*
 * Runs one feed load end to end as the mediation SDK would, with every slot setting and the app id
 * overridable through gdt.* system properties. After the load, each entry gets one FeedEvents as
 * its feed, download and video listener. It then takes either the express path (render, show, tap
 * Ad and Close) or the unified path (print native info, register views, scroll away and back,
 * click, wait out the download and install). Bidding notices and destroy follow. ShadowLog goes to
 * stdout, so SDK logs interleave with the printed events.
 */
package io.dcloud.openapi.poly.adapter.gdt

import adsdk.core.ad.base.feed.BaseFeedAd
import adsdk.core.ad.base.feed.BaseFeedLoader
import adsdk.core.ad.base.slot.AdSlot
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.torridor.uniad.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Plays the mediation SDK: loads the slot given by the gdt.* system properties through
 * GDTFeedAOLLoader, drives each entry it gets, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class GDTFeedExample {
    /**
     * An unset property and an empty one both fall back to the default, and toInt() on a
     * non-number throws before anything loads.
     */
    private fun prop(name: String, default: String) = System.getProperty("gdt.$name")?.ifEmpty { null } ?: default
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The defaults ask for two express ads 1080 pixels wide, without bidding.
        val slot = AdSlot(prop("slotId", "2000"), prop("width", "1080").toInt(), prop("count", "2").toInt(),
            prop("express", "true").toBoolean(), prop("bidding", "false").toBoolean())
        val loader = GDTFeedAOLLoader(slot, activity)
        var ads: List<BaseFeedAd> = emptyList()
        loader.setLoadListener(object : BaseFeedLoader.LoadListener {
            override fun onLoaded(list: List<BaseFeedAd>, loadMillis: Long) {
                println("loaded ${list.size} entries in $loadMillis ms")
                ads = list
            }

            override fun onFailed(code: Int, msg: String?) = println("load failed: $code $msg")
        })
        // init must come before load. A failed load only prints and leaves ads empty, so the loop
        // below then does nothing.
        loader.init(prop("appId", "1101"), null)
        loader.load()
        idle()
        ads.forEachIndexed { i, ad ->
            val entry = ad as GDTFeedAOLEntry
            val events = FeedEvents { println("entry $i: $it") }
            entry.setFeedAdCallback(events)
            entry.setAppDownloadListener(events)
            entry.setVideoAdListener(events)
            println("entry $i: type ${entry.type}, ECPM ${entry.biddingECPM}")
            // An entry is driven as express only when it hands out a view here.
            val view = entry.getExpressAdView(activity)
            if (view != null) {
                entry.render()
                idle()
                activity.addContentView(view, FrameLayout.LayoutParams(-1, -2))
                tap(view, "Ad")
                tap(view, "Close")
            } else {
                val info = entry.nativeAdInfo
                println("entry $i: native info " + (0 until info.size()).joinToString { "${info.keyAt(it)}=${info.valueAt(it)}" })
                val frame = FrameLayout(activity)
                val image = ImageView(activity)
                frame.addView(image)
                // The video view is added only when the entry has one, so image-only ads register
                // just the image.
                entry.getVideoView(activity)?.let { frame.addView(it) }
                activity.addContentView(frame, FrameLayout.LayoutParams(-1, -1))
                entry.registerViewForInteraction(activity, frame, listOf<View>(image), null, listOf(image))
                idle(1000)
                // The host scrolls the ad away and back: a playing video pauses and resumes.
                (frame.parent as FrameLayout).removeView(frame)
                activity.addContentView(frame, FrameLayout.LayoutParams(-1, -1))
                image.performClick()
                // Waits past the download and install delays plus 30 s, so a started download and
                // any video can finish before dislike.
                idle(NativeUnifiedADData.DOWNLOAD_MILLIS + NativeUnifiedADData.INSTALL_MILLIS + 30000)
                entry.dislike(activity)
            }
            if (slot.isSupportBidding) {
                // Notice prices come from the entry's own ECPM. With ECPM 100, success is sent at
                // 100 with highest loss 50, then a fail against a win of 200, highest 100, reason
                // 2.
                entry.biddingSuccess(entry.biddingECPM, entry.biddingECPM / 2)
                entry.biddingFail(entry.biddingECPM * 2, entry.biddingECPM, 2)
            }
            println("entry $i: isValid ${entry.isValid}")
            // destroy runs after the notices, and isValid is printed before and after it so the
            // change shows.
            entry.destroy()
            println("entry $i: isValid after destroy ${entry.isValid}")
        }
    }
}
