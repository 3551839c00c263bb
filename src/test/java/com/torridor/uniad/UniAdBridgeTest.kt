/*
 * Checks UniAdBridge's reward and interstitial flows end to end under Robolectric. Each test calls
 * the bridge with JSON args, keeps every result passed to the callback and every event the bridge
 * emits, then taps on-screen views by their text and drains the main looper so posted work runs.
 * Results and events are kept in arrival order, so assertions read the latest reply with last()
 * and the whole event sequence with eventNames().
 */
package com.torridor.uniad

import adsdk.core.client.api.ads.FullScreenAd
import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UniAdBridgeTest {
    private lateinit var activity: Activity
    private val events = mutableListOf<Map<String, Any?>>()
    /**
     * JUnit builds a new instance for each test, so the bridge, events and results start empty
     * every time.
     */
    private val bridge = UniAdBridge { events.add(it) }
    private val results = mutableListOf<JSONObject>()
    /**
     * The cast makes a test fail at once if the bridge ever hands back a result that is not a
     * JSONObject.
     */
    private val record: (Any?) -> Unit = { results.add(it as JSONObject) }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun json(text: String) = JSONObject(text)
    private fun last() = results.last()
    private fun root() = activity.window.decorView
    /**
     * Runs the main-looper tasks due within millis of fake time; with 0 it only runs what is
     * already due, which is enough to deliver a load's posted reply.
     */
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
    private fun eventNames() = events.map { it["event"] }

    /**
     * Leaves a loaded reward ad ready: the load answers only once idle() runs, so afterwards the
     * last result is the load's reply, not init's.
     */
    private fun initAndLoadReward() {
        bridge.initReward(json("""{"appId":"A","adId":"B"}"""), record, activity)
        bridge.loadReward(json("""{"adpid":"p1","userId":"u"}"""), record, activity)
        idle()
    }

    @Test
    fun initConfiguresTheSdkOnceAndChecksItsIds() {
        bridge.initReward(json("""{"appId":"A","adId":"B"}"""), record, activity)
        assertEquals(0, last().getInt("errCode"))
        assertFalse(last().has("cached"))
        // The same ids with surrounding spaces count as the same config, so the reply carries
        // cached=true instead of initialising again.
        bridge.initInterstitial(json("""{"appId":" A ","adId":"B"}"""), record, activity)
        assertTrue(last().getBoolean("cached"))
        // A different adId after a successful init is refused with -11, and the reply names the
        // adId already in use.
        bridge.initReward(json("""{"appId":"A","adId":"C"}"""), record, activity)
        assertEquals(-11, last().getInt("errCode"))
        assertEquals("B", last().getString("currentAdId"))
        // A missing appId, a blank adId and a load without adpid are each refused with -10.
        bridge.initInterstitial(json("""{"adId":"B"}"""), record, activity)
        assertEquals(-10, last().getInt("errCode"))
        bridge.initReward(json("""{"appId":"A","adId":"  "}"""), record, activity)
        assertEquals(-10, last().getInt("errCode"))
        bridge.loadReward(json("{}"), record, activity)
        assertEquals(-10, last().getInt("errCode"))
    }

    @Test
    fun rewardIsEarnedByWatchingToTheEnd() {
        initAndLoadReward()
        assertEquals(0, last().getInt("errCode"))
        assertTrue(last().getBoolean("isReady"))
        // Loading again while an ad is ready answers at once with cached=true.
        bridge.loadReward(json("{}"), record, activity)
        assertTrue(last().getBoolean("cached"))
        val loaded = results.size
        // show gives no result straight away; its reply arrives only when the ad closes.
        bridge.showReward(null, record, activity)
        assertEquals(loaded, results.size)
        // Advancing past the play time makes the close count as watching to the end.
        idle(FullScreenAd.PLAY_MILLIS)
        assertTrue(tap(root(), "Close"))
        assertEquals(0, last().getInt("errCode"))
        assertTrue(last().getBoolean("rewarded"))
        assertEquals("gdt", last().getString("provider"))
        assertEquals(listOf("show", "video_play_end", "rewarded", "closed"), eventNames())
        assertEquals(true, events.last()["rewarded"])
        // Once closed, the ad's views are gone, so nothing labelled Ad is left to tap.
        assertFalse(tap(root(), "Ad"))
    }

    @Test
    fun closingEarlyGivesNoRewardAndSkipAndTapAreEvents() {
        initAndLoadReward()
        bridge.showReward(null, record, activity)
        // A tap and a skip are reported as events, not results, and closing after a skip yields
        // rewarded=false with no provider.
        assertTrue(tap(root(), "Ad"))
        assertTrue(tap(root(), "Skip"))
        idle(FullScreenAd.PLAY_MILLIS)
        assertTrue(tap(root(), "Close"))
        assertFalse(last().getBoolean("rewarded"))
        assertFalse(last().has("provider"))
        assertEquals(listOf("show", "clicked", "skip", "closed"), eventNames())
        // Showing used up the loaded ad, so a second show without a new load fails with 2001.
        bridge.showReward(null, record, activity)
        assertEquals(2001, last().getInt("errCode"))
    }

    @Test
    fun loadAndShowRefuseWhatIsNotThere() {
        // Refusals in order: a load before init gives -5, a show with nothing loaded gives -6, a
        // show while a load is pending gives 2001, and a second load while one is pending gives
        // -9. The first load still answers exactly once when idle() runs.
        bridge.loadReward(json("""{"adpid":"p1"}"""), record, activity)
        assertEquals(-5, last().getInt("errCode"))
        bridge.initReward(json("""{"appId":"A","adId":"B"}"""), record, activity)
        bridge.showReward(null, record, activity)
        assertEquals(-6, last().getInt("errCode"))
        bridge.loadReward(json("""{"adpid":"p1"}"""), record, activity)
        bridge.showReward(null, record, activity)
        assertEquals(2001, last().getInt("errCode"))
        bridge.loadReward(json("""{"adpid":"p1"}"""), record, activity)
        assertEquals(-9, last().getInt("errCode"))
        val before = results.size
        idle()
        assertEquals(before + 1, results.size)
        assertEquals(0, last().getInt("errCode"))
    }

    @Test
    fun destroyAnswersPendingCallbacks() {
        initAndLoadReward()
        // destroyReward returns "ok" directly, answers the show still waiting with -12 and
        // rewarded=false, and removes its views.
        bridge.showReward(null, record, activity)
        assertEquals("ok", bridge.destroyReward(null))
        assertEquals(-12, last().getInt("errCode"))
        assertFalse(last().getBoolean("rewarded"))
        assertFalse(tap(root(), "Close"))
        // A pending load is also answered with -12 at destroy, and -12 is still the last result
        // after idle().
        bridge.loadReward(json("""{"adpid":"p2"}"""), record, activity)
        bridge.destroyReward(null)
        assertEquals(-12, last().getInt("errCode"))
        idle()
        assertEquals(-12, last().getInt("errCode"))
        bridge.loadReward(json("{}"), record, activity)
        assertEquals(-10, last().getInt("errCode"))
    }

    @Test
    fun interstitialShowsReportsAndIsDestroyed() {
        bridge.initInterstitial(json("""{"appId":"A","adId":"B"}"""), record, activity)
        bridge.loadInterstitial(json("""{"adpid":"i1"}"""), record, activity)
        idle()
        assertEquals(0, last().getInt("errCode"))
        // An interstitial show answers at once with errCode 0 instead of waiting for the close,
        // offers no Skip, and tags every event with type uniad_interstitial.
        bridge.showInterstitial(null, record, activity)
        assertEquals(0, last().getInt("errCode"))
        assertFalse(tap(root(), "Skip"))
        assertTrue(tap(root(), "Ad"))
        assertTrue(tap(root(), "Close"))
        assertEquals(listOf("show", "clicked", "closed"), eventNames())
        assertTrue(events.all { it["type"] == "uniad_interstitial" })
        bridge.loadInterstitial(json("{}"), record, activity)
        idle()
        bridge.showInterstitial(null, record, activity)
        // Destroying while an interstitial shows removes its views, and a later show finds nothing
        // loaded and gets -6.
        assertEquals("ok", bridge.destroyInterstitial(null))
        assertFalse(tap(root(), "Close"))
        bridge.showInterstitial(null, record, activity)
        assertEquals(-6, last().getInt("errCode"))
    }
}
