/*
 * Drives a UniAdBridge from a script of text calls under Robolectric, so the bridge's replies and
 * events can be read as printed lines. Each script line names a bridge method or a test action,
 * optionally followed by a JSON argument. After each line the main looper is drained, so posted
 * callbacks print before the next line runs.
 */
package com.torridor.uniad

import android.app.Activity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Plays the host app: runs the calls in the file named by -Dcalls (default: calls.txt beside this
 * class) against a real UniAdBridge, and prints each result and event.
 */
@RunWith(RobolectricTestRunner::class)
class UniAdBridgeExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The bridge's event listener prints each event map as it arrives, while results go
        // through print, so the two kinds are told apart by their prefix.
        val bridge = UniAdBridge { println("event  $it") }
        val print: (Any?) -> Unit = { println("result $it") }
        val path = System.getProperty("calls")
        // An empty -Dcalls value also falls back to the bundled resource, and a missing resource
        // throws here through the !!.
        val lines = if (path.isNullOrEmpty()) javaClass.getResource("calls.txt")!!.readText().lines() else File(path).readLines()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val name = line.substringBefore(' ')
            // For example, "loadReward {"adpid":"p1"}" gives the name loadReward and a JSONObject,
            // "wait 500" gives arg "500" and null args, and a line with no space gives an empty
            // arg.
            val arg = line.substringAfter(' ', "").trim()
            val args = if (arg.startsWith("{")) JSONObject(arg) else null
            when (name) {
                "initReward" -> bridge.initReward(args, print, activity)
                "loadReward" -> bridge.loadReward(args, print, activity)
                "showReward" -> bridge.showReward(args, print, activity)
                "destroyReward" -> print(bridge.destroyReward(args))
                "initInterstitial" -> bridge.initInterstitial(args, print, activity)
                "loadInterstitial" -> bridge.loadInterstitial(args, print, activity)
                "showInterstitial" -> bridge.showInterstitial(args, print, activity)
                "destroyInterstitial" -> print(bridge.destroyInterstitial(args))
                "tap" -> if (!tap(activity.window.decorView, arg)) println("nothing shows \"$arg\"")
                "wait" -> ShadowLooper.idleMainLooper(arg.toLong(), TimeUnit.MILLISECONDS)
                else -> println("unknown call $name")
            }
            ShadowLooper.idleMainLooper()
        }
    }
}
