/*
 * Tests GDTFeedAOLLoader and its entries under Robolectric against the GDT SDK classes on the test
 * classpath. Each test loads a slot through load(), which captures either the list of ads or the
 * failure code and message. It then drives entries by rendering express views, registering unified
 * views, clicking and sending bidding notices. Entry callbacks land in calls through FeedEvents so
 * whole sequences can be compared, and ShadowLooper time moves the SDK's posted work forward.
 */
package io.dcloud.openapi.poly.adapter.gdt

import adsdk.core.ad.base.feed.BaseFeedAd
import adsdk.core.ad.base.feed.BaseFeedLoader
import adsdk.core.ad.base.slot.AdSlot
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.ads.nativ.widget.NativeAdContainer
import com.torridor.uniad.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs by name: the first test needs the GDT SDK before anything has initialised it. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class GDTFeedAOLLoaderTest {
    private lateinit var activity: Activity
    /**
     * load() only ever sets ads and failure and never clears them, so a test that loads twice must
     * reset failure itself to tell the second outcome apart.
     */
    private var ads: List<BaseFeedAd>? = null
    private var failure: Pair<Int, String?>? = null
    private val calls = mutableListOf<String>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /**
     * A null appId skips init so the load reaches the SDK with no app id. Otherwise init runs
     * before load, as BaseFeedLoader expects, and idle() delivers the reply.
     */
    private fun load(slot: AdSlot, appId: String? = "1101"): GDTFeedAOLLoader {
        val loader = GDTFeedAOLLoader(slot, activity)
        loader.setLoadListener(object : BaseFeedLoader.LoadListener {
            override fun onLoaded(list: List<BaseFeedAd>, loadMillis: Long) { ads = list }
            override fun onFailed(code: Int, msg: String?) { failure = code to msg }
        })
        if (appId != null) loader.init(appId, null)
        loader.load()
        idle()
        return loader
    }

    /**
     * Casting to GDTFeedAOLEntry and setting the callback here makes every entry a test touches
     * report into the shared calls list.
     */
    private fun entry(i: Int) = (ads!![i] as GDTFeedAOLEntry).also { it.setFeedAdCallback(FeedEvents { calls.add(it) }) }

    /**
     * Joins the messages logged under tag GDT, where bidding notices are checked by their text.
     */
    private fun gdtLog() = ShadowLog.getLogsForTag("GDT").joinToString("\n") { it.msg }

    /**
     * GDTInit keeps one static instance whose flag, once set by any init, stays set for the rest
     * of the process, so this case only works while nothing has called init yet.
     */
    @Test
    fun a_loadBeforeTheSdkHasAnAppIdFails() {
        load(AdSlot("2000", 360, 1, true, false), appId = null)
        assertEquals(-4001, failure!!.first)
        assertTrue(failure!!.second!!.contains("app id"))
    }

    @Test
    fun expressLoadRendersAndRoutesViewEventsToItsEntry() {
        // An express slot with count 2 gives two entries, and biddingECPM stays 0 because this
        // slot has bidding off.
        load(AdSlot("2000", 720, 2, true, false))
        assertEquals(2, ads!!.size)
        val entry = entry(1)
        val view = entry.getExpressAdView(activity) as NativeExpressADView
        // The express view carries its entry as its tag.
        assertSame(entry, view.tag)
        assertEquals(0, entry.biddingECPM)
        entry.render()
        idle()
        activity.addContentView(view, FrameLayout.LayoutParams(-1, -2))
        assertTrue(tap(view, "Ad"))
        assertTrue(tap(view, "Close"))
        assertEquals(listOf("renderSuccess", "show", "click", "closed"), calls)
        // After the close, the entry hands out no view, and the test expects two renderFail, error
        // pairs to follow; the entry still counts as valid until destroy().
        assertNull(entry.getExpressAdView(activity))
        entry.render()
        assertEquals(listOf("renderFail", "error", "renderFail", "error"), calls.drop(4))
        assertTrue(entry.isValid)
        entry.destroy()
        assertFalse(entry.isValid)
    }

    @Test
    fun failuresReachTheLoader() {
        // Width 0 still loads, but rendering then reports only renderFail.
        load(AdSlot("2000", 0, 1, true, false))
        entry(0).render()
        idle()
        assertEquals(listOf("renderFail"), calls)
        // An unknown slot id fails with 4002 for both express and unified slots, and a count of 0
        // fails with -5004 and "no ad was returned" for both.
        load(AdSlot("slot", 360, 1, true, false))
        assertEquals(4002, failure!!.first)
        load(AdSlot("slot", 360, 1, false, false))
        assertEquals(4002, failure!!.first)
        load(AdSlot("2000", 360, 0, true, false))
        assertEquals(-5004 to "no ad was returned", failure)
        failure = null
        load(AdSlot("2000", 360, 0, false, false))
        assertEquals(-5004, failure!!.first)
    }

    @Test
    fun unifiedLoadMapsEachPatternTypeAndAppAds() {
        // A unified bidding slot with count 5 has ECPMs 100 to 500 copied onto the entries because
        // bidding is on. The integer-keyed native info values differ between ads, and only the
        // second ad carries app info.
        load(AdSlot("3000", 360, 5, false, true))
        assertEquals(listOf(100, 200, 300, 400, 500), ads!!.map { it.biddingECPM })
        val info = ads!!.map { it.nativeAdInfo }
        assertEquals(listOf(1, 2, 3, 2, 0), info.map { it[1008] })
        assertEquals(listOf(0, 1, 0, 1, 0), info.map { it[1007] })
        assertEquals(15.0, info[0][1010])
        assertEquals(listOf(null, 1, 3, 1, null), info.map { (it[1009] as List<*>?)?.size })
        assertEquals("Ad 1", info[1][1004])
        val app = info[1][1006]!!
        assertEquals("app1", app.javaClass.getMethod("getAppName").invoke(app))
        assertEquals("2097152", app.javaClass.getMethod("getApkSize").invoke(app))
        assertNull(info[0][1006])
        // An entry with no ad data set has empty native info.
        assertEquals(0, GDTFeedAOLEntry(AdSlot("1", 1, 1, false, false), activity).nativeAdInfo.size())
    }

    @Test
    fun registeringViewsWrapsOnceAndRelaysClicksAndDownloads() {
        load(AdSlot("3000", 360, 4, false, false))
        val entry = entry(1)
        entry.setAppDownloadListener(FeedEvents { calls.add(it) })
        val frame = FrameLayout(activity)
        val first = View(activity)
        val second = ImageView(activity)
        frame.addView(first)
        frame.addView(second)
        activity.addContentView(frame, FrameLayout.LayoutParams(-1, -1))
        // The first registration wraps frame's children in a NativeAdContainer at index 0 of
        // frame, keeps first and second in order, and tags and fills the image view. A second
        // registration reuses that container and keeps the extra child the test added.
        entry.registerViewForInteraction(activity, frame, listOf(first), null, listOf(second))
        val container = frame.getChildAt(0) as NativeAdContainer
        assertEquals(listOf(first, second), (0 until container.childCount).map { container.getChildAt(it) })
        assertEquals("gdt_view_tag", second.tag)
        assertTrue(second.drawable != null)
        container.addView(View(activity))
        entry.registerViewForInteraction(activity, frame, listOf(first), null, null)
        assertSame(container, frame.getChildAt(0))
        assertEquals(2, container.childCount)
        // One click, followed by the download and install delays, produces the full download
        // sequence for this entry.
        idle()
        first.performClick()
        idle(NativeUnifiedADData.DOWNLOAD_MILLIS)
        idle(NativeUnifiedADData.INSTALL_MILLIS)
        assertEquals(listOf("show", "click", "downloadActive", "downloadFinished", "installed"), calls)
        calls.clear()
        val other = entry(3)
        other.setAppDownloadListener(FeedEvents { calls.add(it) })
        val frame2 = FrameLayout(activity).apply { addView(View(activity)) }
        activity.addContentView(frame2, FrameLayout.LayoutParams(-1, -1))
        other.registerViewForInteraction(activity, frame2, listOf(frame2.getChildAt(0)), null, null)
        idle()
        frame2.getChildAt(0).let { (it as NativeAdContainer).getChildAt(0).performClick() }
        (frame2.parent as FrameLayout).removeView(frame2)
        // The second entry is detached and destroyed right after its click, and the test expects
        // its download to end in downloadFailed.
        other.destroy()
        assertFalse(other.isValid)
        assertEquals(listOf("show", "click", "downloadActive", "downloadFailed"), calls)
    }

    @Test
    fun videoEventsReachTheVideoListener() {
        load(AdSlot("3000", 360, 1, false, false))
        val entry = entry(0)
        entry.setVideoAdListener(FeedEvents { calls.add(it) })
        val frame = FrameLayout(activity)
        // Registering before the video view is attached adds nothing to frame, and getVideoView
        // returns the same view on every call.
        entry.registerViewForInteraction(activity, frame, listOf(frame), null, null)
        assertEquals(0, frame.childCount)
        val media = entry.getVideoView(activity)
        assertSame(media, entry.getVideoView(activity))
        frame.addView(media)
        activity.addContentView(frame, FrameLayout.LayoutParams(-1, -1))
        entry.registerViewForInteraction(activity, frame, listOf(frame), null, null)
        idle(5000)
        // Detaching and reattaching the media's parent after 5 s of play pauses and resumes the
        // video, and 10 more seconds reach completion.
        frame.removeView(media.parent as View)
        frame.addView(media.parent as View)
        idle(10000)
        assertEquals(listOf("show", "videoLoad", "videoStart", "videoPause", "videoResume", "videoComplete"), calls)
    }

    @Test
    fun biddingNoticesAreSentAsTheEntryDefines() {
        load(AdSlot("2000", 360, 1, true, true))
        val express = entry(0)
        assertEquals(100, express.biddingECPM)
        express.biddingSuccess(300, 250)
        // The log must show the prices passed to biddingSuccess, and the two biddingFail calls
        // must appear with lossReason values 10001 and 1. The notice sent after destroy logs
        // nothing, so 500 never appears.
        express.biddingFail(300, 0, 5)
        load(AdSlot("3000", 360, 1, false, true))
        val unified = entry(0)
        unified.biddingFail(400, 0, 2)
        unified.destroy()
        unified.biddingSuccess(500, 0)
        val log = gdtLog()
        assertTrue(log, log.contains("expectCostPrice=300") && log.contains("highestLossPrice=250"))
        assertTrue(log, log.contains("lossReason=10001") && log.contains("lossReason=1,"))
        assertFalse(log.contains("500"))
    }
}
