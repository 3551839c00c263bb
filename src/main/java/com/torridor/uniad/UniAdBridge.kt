/*
 * Bridges script-side calls to an Android ad SDK for rewarded-video and interstitial ads. Each
 * result reaches the caller's callback as a JSONObject with errCode and errMsg, and SDK listener
 * events are pushed out through emitEvent. The expected order is init, which configures the SDK
 * once per process, then load, then show. Load and show re-check sdkInitialized and create the ad
 * object lazily through ensureRewardAd or ensureInterstitial, keyed by adpid. Each ad kind holds
 * one pending load callback and one pending show callback in fields that are cleared before being
 * called. Ready flags are set only when a load completes, and are cleared by show, error or
 * release.
 */
package com.torridor.uniad

import adsdk.core.base.manager.AdManager
import adsdk.core.client.api.AdConfig
import adsdk.core.client.api.ads.interstitial.InterstitialAd
import adsdk.core.client.api.ads.interstitial.InterstitialListener
import adsdk.core.client.api.ads.reward.RewardAd
import adsdk.core.client.api.ads.reward.RewardListener
import adsdk.core.client.api.request.AdRequest
import android.app.Activity
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * emitEvent receives one map per SDK listener event; postEvent swallows anything it throws, so a
 * failing receiver never breaks the ad flow.
 */
internal class UniAdBridge(
    private val emitEvent: (Map<String, Any?>) -> Unit
) {

    /**
     * Set to true only after AdManager.init succeeds in initSdk, and never reset here, so the
     * first successful appId/adId pair stays fixed for this instance.
     */
    private var sdkInitialized = false
    /**
     * These are compared with the ids of later init calls: a matching pair answers with a cached
     * success, and a different pair gets ERR_SDK_CONFIG_CONFLICT.
     */
    private var appId: String? = null
    private var adId: String? = null

    /**
     * The reward ad object and the adpid it was built for; ensureRewardAd reuses the object only
     * while a later load asks for the same adpid.
     */
    private var rewardAd: RewardAd? = null
    private var rewardAdId: String? = null
    /**
     * Becomes true only in the load completion lambda; loadReward uses it to answer from cache,
     * and showReward refuses to show without it.
     */
    private var rewardReady = false
    /**
     * rewarded and provider are filled by onReward during a show, snapshotted in onClose or
     * onError, and then reset for the next show.
     */
    private var rewarded = false
    private var provider: String? = null
    /**
     * Holds at most one pending load caller; a newer loadReward first completes the old one with
     * ERR_PENDING_REQUEST.
     */
    private var rewardLoadCallback: ((Any?) -> Unit)? = null
    /**
     * Completed by onClose or onError of the reward listener, not by onShow, so the caller learns
     * whether the reward was earned.
     */
    private var rewardShowCallback: ((Any?) -> Unit)? = null

    /**
     * Interstitial counterparts of the reward fields; here the show callback is completed at
     * onShow.
     */
    private var interstitialAd: InterstitialAd? = null
    private var interstitialAdId: String? = null
    private var interstitialReady = false
    private var interstitialLoadCallback: ((Any?) -> Unit)? = null
    private var interstitialShowCallback: ((Any?) -> Unit)? = null

    /**
     * Validates appId and adId and initializes the SDK. adpid is only logged, not stored, so the
     * first loadReward must pass its own adpid.
     */
    fun initReward(
        args: JSONObject?,
        callback: (Any?) -> Unit,
        hostActivity: Activity
    ) {
        // Trimming plus ifEmpty turns a blank or whitespace-only value into null, so "  "
        // fails the same check as a missing key.
        val appId = args?.optString("appId")?.trim()?.ifEmpty { null }
        val adId = args?.optString("adId")?.trim()?.ifEmpty { null }
        val adpid = args?.optString("adpid")?.trim()?.ifEmpty { null }
        // Falls back to false when args is null or the key is absent.
        val debugEnable = args?.optBoolean("debug", false) ?: false

        logInfo(
            "init_reward_called",
            mapOf(
                "appId" to appId,
                "adId" to adId,
                "adpid" to adpid,
                "debugEnable" to debugEnable
            )
        )

        // Validation runs on the caller's thread, and the error callback fires synchronously
        // before any switch to the main thread.
        if (appId == null) {
            callback(
                buildResult(
                    ERR_INVALID_PARAM,
                    "uni-ad appId 不能为空，请在多端应用中传入",
                    emptyMap()
                )
            )
            return
        }
        if (adId == null) {
            callback(
                buildResult(
                    ERR_INVALID_PARAM,
                    "uni-ad adId 不能为空，请在多端应用中传入",
                    emptyMap()
                )
            )
            return
        }

        // SDK initialization and all later reads of sdkInitialized by load and show happen on the
        // main thread.
        runOnMainThread(hostActivity) {
            initSdk(
                activity = hostActivity,
                appId = appId,
                adId = adId,
                debugEnable = debugEnable,
                callback = callback
            )
        }
    }

    /**
     * Same as initReward apart from the log event name; both share one SDK init, so a second call
     * with the same ids returns a cached success.
     */
    fun initInterstitial(
        args: JSONObject?,
        callback: (Any?) -> Unit,
        hostActivity: Activity
    ) {
        val appId = args?.optString("appId")?.trim()?.ifEmpty { null }
        val adId = args?.optString("adId")?.trim()?.ifEmpty { null }
        val adpid = args?.optString("adpid")?.trim()?.ifEmpty { null }
        val debugEnable = args?.optBoolean("debug", false) ?: false

        logInfo(
            "init_interstitial_called",
            mapOf(
                "appId" to appId,
                "adId" to adId,
                "adpid" to adpid,
                "debugEnable" to debugEnable
            )
        )

        if (appId == null) {
            callback(
                buildResult(
                    ERR_INVALID_PARAM,
                    "uni-ad appId 不能为空，请在多端应用中传入",
                    emptyMap()
                )
            )
            return
        }
        if (adId == null) {
            callback(
                buildResult(
                    ERR_INVALID_PARAM,
                    "uni-ad adId 不能为空，请在多端应用中传入",
                    emptyMap()
                )
            )
            return
        }

        runOnMainThread(hostActivity) {
            initSdk(
                activity = hostActivity,
                appId = appId,
                adId = adId,
                debugEnable = debugEnable,
                callback = callback
            )
        }
    }

    /**
     * Creates or reuses the reward ad for adpid, then answers from cache if an ad is already
     * loaded, or starts an SDK load whose completion reaches the stored callback.
     */
    fun loadReward(
        args: JSONObject?,
        callback: (Any?) -> Unit,
        hostActivity: Activity
    ) {
        // Falls back to the adpid of the existing ad: after a load with "a1", a later load
        // with no adpid reuses "a1". Before any ad exists, a missing adpid fails here.
        val adpid = args?.optString("adpid")?.trim()?.ifEmpty { null }
            ?: rewardAdId
        if (adpid == null) {
            callback(
                buildResult(
                    ERR_INVALID_PARAM,
                    "uni-ad 激励视频 adpid 不能为空",
                    emptyMap()
                )
            )
            return
        }
        val userId = args?.optString("userId")?.trim()?.ifEmpty { null }
        // extra is handed to the request as a raw string, without being parsed as JSON.
        val extraParamsJson = args?.optString("extra")?.trim()?.ifEmpty { null }

        runOnMainThread(hostActivity) {
            if (!sdkInitialized) {
                callback(
                    buildResult(
                        ERR_SDK_NOT_INITIALIZED,
                        "uni-ad SDK 尚未初始化",
                        emptyMap()
                    )
                )
                return@runOnMainThread
            }

            // ensureRewardAd returns null on success; any non-null result is an error object,
            // which is passed straight to the caller.
            ensureRewardAd(hostActivity, adpid)?.let {
                callback(it)
                return@runOnMainThread
            }

            // Both the ready flag and the SDK's isValid must hold before a cached success is
            // returned without starting another load.
            val ad = rewardAd
            if (ad != null && rewardReady && ad.isValid()) {
                logInfo(
                    "load_reward_cached",
                    buildRewardInfo(adpid).also { it["cached"] = true }
                )
                callback(
                    buildResult(
                        0,
                        "ok",
                        mutableMapOf<String, Any?>("cached" to true).also { it.putAll(buildRewardInfo(adpid)) }
                    )
                )
                return@runOnMainThread
            }

            logInfo(
                "load_reward_called",
                buildRewardInfo(adpid).also {
                    it["userIdPresent"] = !userId.isNullOrEmpty()
                    it["extraPresent"] = !extraParamsJson.isNullOrEmpty()
                }
            )

            // The old callback is completed before the new one is stored; reversing these steps
            // would drop the old caller without any answer.
            if (rewardLoadCallback != null) {
                logWarning("load_reward_callback_overwritten", buildRewardInfo(adpid))
            }

            rewardLoadCallback?.invoke(
                buildResult(
                    ERR_PENDING_REQUEST,
                    "已有待返回的激励视频加载请求，被新的请求覆盖",
                    buildBaseInfo(adpid)
                )
            )
            rewardLoadCallback = callback
            // Clearing the flags before loading means a show that arrives while the load is in
            // flight is refused as not ready.
            rewardReady = false
            rewarded = false
            provider = null

            // After a successful ensureRewardAd, ad is non-null; the null-safe call only guards
            // the type.
            ad?.let {
                try {
                    val request = buildAdRequest(
                        adpid = adpid,
                        userId = userId,
                        extraParamsJson = extraParamsJson
                    )
                    // The completion delivers to whichever callback is stored when it fires,
                    // through invokeRewardLoadCallback, which does nothing if that slot is already
                    // empty.
                    it.load(request) { _ ->
                        rewardReady = true
                        invokeRewardLoadCallback(buildResult(0, "ok", buildRewardInfo(adpid)))
                    }
                } catch (t: Throwable) {
                    // The slot is cleared so a late completion cannot answer again, and the caller
                    // gets ERR_INVOKE_AD_FAILED directly.
                    rewardLoadCallback = null
                    logError("load_reward_exception", buildRewardInfo(adpid), t)
                    callback(
                        buildResult(
                            ERR_INVOKE_AD_FAILED,
                            "uni-ad 激励视频加载调用失败: ${t.message ?: "unknown"}",
                            buildRewardInfo(adpid)
                        )
                    )
                }
            }
        }
    }

    /**
     * Shows the reward ad created by an earlier load; args are ignored. The final result arrives
     * through the listener when the ad closes or errors.
     */
    fun showReward(
        @Suppress("UNUSED_PARAMETER") args: JSONObject?,
        callback: (Any?) -> Unit,
        hostActivity: Activity
    ) {
        runOnMainThread(hostActivity) {
            if (!sdkInitialized) {
                callback(
                    buildResult(
                        ERR_SDK_NOT_INITIALIZED,
                        "uni-ad SDK 尚未初始化",
                        emptyMap()
                    )
                )
                return@runOnMainThread
            }

            val ad = rewardAd
            // The empty-string fallback only feeds the log info; the next check rejects a missing
            // id.
            val adpid = rewardAdId ?: ""
            if (ad == null || rewardAdId.isNullOrEmpty()) {
                callback(
                    buildResult(
                        ERR_AD_NOT_FOUND,
                        "uni-ad 激励视频对象不存在，请先初始化并加载",
                        emptyMap()
                    )
                )
                return@runOnMainThread
            }

            logInfo("show_reward_called", buildRewardInfo(adpid))
            // If either check fails, the ready flag is cleared, so the next loadReward reloads
            // instead of answering from cache.
            if (!rewardReady || !ad.isValid()) {
                rewardReady = false
                logWarning("show_reward_not_ready", buildRewardInfo(adpid))
                callback(
                    buildResult(
                        ERR_AD_NOT_READY,
                        "uni-ad 激励视频广告暂未就绪",
                        buildRewardInfo(adpid)
                    )
                )
                return@runOnMainThread
            }

            // A previous show callback is replaced without being invoked, unlike the load path.
            if (rewardShowCallback != null) {
                logWarning("show_reward_callback_replaced", buildRewardInfo(adpid))
            }
            rewardShowCallback = callback
            // Ready is cleared before show so the same loaded ad cannot be shown again or reported
            // as cached. rewarded and provider are reset so this show reports only its own
            // onReward.
            rewardReady = false
            rewarded = false
            provider = null

            // If show throws, the slot is cleared and the caller gets ERR_SHOW_AD_FAILED directly
            // instead of through the listener.
            try {
                ad.show(hostActivity)
            } catch (t: Throwable) {
                rewardShowCallback = null
                logError("show_reward_exception", buildRewardInfo(adpid), t)
                callback(
                    buildResult(
                        ERR_SHOW_AD_FAILED,
                        "uni-ad 激励视频展示失败: ${t.message ?: "unknown"}",
                        buildRewardInfo(adpid)
                    )
                )
            }
        }
    }

    /**
     * Same flow as loadReward, but the request carries only adpid and there is no reward state to
     * reset.
     */
    fun loadInterstitial(
        args: JSONObject?,
        callback: (Any?) -> Unit,
        hostActivity: Activity
    ) {
        val adpid = args?.optString("adpid")?.trim()?.ifEmpty { null }
            ?: interstitialAdId
        if (adpid == null) {
            callback(
                buildResult(
                    ERR_INVALID_PARAM,
                    "uni-ad 插屏 adpid 不能为空，请先 init 传入或在 load 传入",
                    emptyMap()
                )
            )
            return
        }
        runOnMainThread(hostActivity) {
            if (!sdkInitialized) {
                callback(
                    buildResult(
                        ERR_SDK_NOT_INITIALIZED,
                        "uni-ad SDK 尚未初始化",
                        emptyMap()
                    )
                )
                return@runOnMainThread
            }

            ensureInterstitial(hostActivity, adpid)?.let {
                callback(it)
                return@runOnMainThread
            }

            val ad = interstitialAd
            if (ad != null && interstitialReady && ad.isValid()) {
                logInfo(
                    "load_interstitial_cached",
                    buildInterstitialInfo(adpid).also { it["cached"] = true }
                )
                callback(
                    buildResult(
                        0,
                        "ok",
                        mutableMapOf<String, Any?>("cached" to true).also { it.putAll(buildInterstitialInfo(adpid)) }
                    )
                )
                return@runOnMainThread
            }

            logInfo("load_interstitial_called", buildInterstitialInfo(adpid))

            // As with reward loads, the older pending caller gets ERR_PENDING_REQUEST before the
            // new callback takes its place.
            if (interstitialLoadCallback != null) {
                logWarning("load_interstitial_callback_overwritten", buildInterstitialInfo(adpid))
            }

            interstitialLoadCallback?.invoke(
                buildResult(
                    ERR_PENDING_REQUEST,
                    "已有待返回的插屏加载请求，被新的请求覆盖",
                    buildBaseInfo(adpid)
                )
            )
            interstitialLoadCallback = callback
            interstitialReady = false

            ad?.let {
                try {
                    val request = buildAdRequest(adpid = adpid, userId = null, extraParamsJson = null)
                    // Completion sets the ready flag and answers through
                    // invokeInterstitialLoadCallback with the current interstitial info.
                    it.load(request) { _ ->
                        interstitialReady = true
                        invokeInterstitialLoadCallback(
                            buildResult(0, "ok", buildInterstitialInfo(adpid))
                        )
                    }
                } catch (t: Throwable) {
                    interstitialLoadCallback = null
                    logError("load_interstitial_exception", buildInterstitialInfo(adpid), t)
                    callback(
                        buildResult(
                            ERR_INVOKE_AD_FAILED,
                            "uni-ad 插屏加载调用失败: ${t.message ?: "unknown"}",
                            buildInterstitialInfo(adpid)
                        )
                    )
                }
            }
        }
    }

    /**
     * Shows the loaded interstitial; success is reported from the listener's onShow, and failure
     * from onError or from a thrown exception.
     */
    fun showInterstitial(
        @Suppress("UNUSED_PARAMETER") args: JSONObject?,
        callback: (Any?) -> Unit,
        hostActivity: Activity
    ) {
        runOnMainThread(hostActivity) {
            if (!sdkInitialized) {
                callback(
                    buildResult(
                        ERR_SDK_NOT_INITIALIZED,
                        "uni-ad SDK 尚未初始化",
                        emptyMap()
                    )
                )
                return@runOnMainThread
            }

            val ad = interstitialAd
            val adpid = interstitialAdId ?: ""
            if (ad == null || interstitialAdId.isNullOrEmpty()) {
                callback(
                    buildResult(
                        ERR_AD_NOT_FOUND,
                        "uni-ad 插屏对象不存在，请先初始化并加载",
                        emptyMap()
                    )
                )
                return@runOnMainThread
            }

            logInfo("show_interstitial_called", buildInterstitialInfo(adpid))
            if (!interstitialReady || !ad.isValid()) {
                interstitialReady = false
                logWarning("show_interstitial_not_ready", buildInterstitialInfo(adpid))
                callback(
                    buildResult(
                        ERR_AD_NOT_READY,
                        "uni-ad 插屏广告暂未就绪",
                        buildInterstitialInfo(adpid)
                    )
                )
                return@runOnMainThread
            }

            if (interstitialShowCallback != null) {
                logWarning("show_interstitial_callback_overwritten", buildInterstitialInfo(adpid))
            }

            // Unlike showReward, a still-pending interstitial show callback is answered with
            // ERR_PENDING_REQUEST before being replaced.
            interstitialShowCallback?.invoke(
                buildResult(
                    ERR_PENDING_REQUEST,
                    "已有待返回的插屏展示请求，被新的请求覆盖",
                    buildBaseInfo(adpid)
                )
            )
            interstitialShowCallback = callback
            // Cleared before show so a second showInterstitial is refused until another load
            // completes.
            interstitialReady = false

            try {
                ad.show(hostActivity)
            } catch (t: Throwable) {
                interstitialShowCallback = null
                logError("show_interstitial_exception", buildInterstitialInfo(adpid), t)
                callback(
                    buildResult(
                        ERR_SHOW_AD_FAILED,
                        "uni-ad 插屏展示失败: ${t.message ?: "unknown"}",
                        buildInterstitialInfo(adpid)
                    )
                )
            }
        }
    }

    /**
     * Runs on the calling thread and always returns "ok". Pending reward callbacks receive
     * ERR_AD_DESTROYED, while the SDK stays initialized.
     */
    fun destroyReward(@Suppress("UNUSED_PARAMETER") args: JSONObject?): String {
        logInfo("destroy_reward_called", buildRewardInfo(rewardAdId ?: ""))
        releaseReward()
        return "ok"
    }

    /**
     * Releases the interstitial state on the calling thread; pending interstitial callbacks
     * receive ERR_AD_DESTROYED, and "ok" is returned.
     */
    fun destroyInterstitial(@Suppress("UNUSED_PARAMETER") args: JSONObject?): String {
        logInfo("destroy_interstitial_called", buildInterstitialInfo(interstitialAdId ?: ""))
        releaseInterstitial()
        return "ok"
    }

    /**
     * Has three outcomes: a cached success when the same ids were already used, a conflict when
     * different ids were used, or a fresh SDK init.
     */
    private fun initSdk(
        activity: Activity,
        appId: String,
        adId: String,
        debugEnable: Boolean,
        callback: (Any?) -> Unit
    ) {
        // Called before any check, so it runs on every init attempt, including cached and
        // conflicting ones.
        UniAdAdapterKeep.touch()
        // Example: an init with "A"/"B" followed by another with "A"/"B" gets errCode 0 with
        // cached true, and the SDK calls are skipped.
        if (sdkInitialized && this.appId == appId && this.adId == adId) {
            callback(
                buildResult(
                    0,
                    "ok",
                    mapOf(
                        "sdkReady" to true,
                        "cached" to true,
                        "appId" to appId,
                        "adId" to adId
                    )
                )
            )
            return
        }

        // The SDK can only be initialized once per process with a given appId/adId pair.
        if (sdkInitialized && (!this.appId.isNullOrEmpty() || !this.adId.isNullOrEmpty()) &&
            (this.appId != appId || this.adId != adId)
        ) {
            // Example: an init with "A"/"B" followed by one with "A"/"C" lands here, reporting
            // currentAppId "A" and currentAdId "B".
            callback(
                buildResult(
                    ERR_SDK_CONFIG_CONFLICT,
                    "uni-ad SDK 已在当前进程使用其它 appId/adId 初始化，请统一账号或重启进程",
                    mapOf(
                        "currentAppId" to (this.appId ?: ""),
                        "currentAdId" to (this.adId ?: "")
                    )
                )
            )
            return
        }

        // State is recorded only after all three AdManager calls return, so an exception leaves
        // sdkInitialized false and a later init can retry.
        try {
            val config = AdConfig()
            config.setAppId(appId)
            config.setAdId(adId)
            config.setDebug(debugEnable)
            AdManager.init(activity.applicationContext, config)
            AdManager.setFlag(activity.applicationContext, false)
            // An empty lambda is registered as the SDK callback.
            AdManager.setCallback { }
            sdkInitialized = true
            this.appId = appId
            this.adId = adId
            callback(
                buildResult(
                    0,
                    "ok",
                    mapOf(
                        "sdkReady" to true,
                        "appId" to appId,
                        "adId" to adId
                    )
                )
            )
        } catch (t: Throwable) {
            // The failure is logged with the ids that were attempted, and the caller receives
            // ERR_SDK_INIT_EXCEPTION.
            logError(
                "sdk_init_exception",
                mapOf("appId" to appId, "adId" to adId),
                t
            )
            callback(
                buildResult(
                    ERR_SDK_INIT_EXCEPTION,
                    "uni-ad SDK 初始化失败: ${t.message ?: "unknown"}",
                    emptyMap()
                )
            )
        }
    }

    /**
     * Returns null when a reward ad for adpid exists afterwards, or an error result otherwise.
     * Switching adpid releases the old ad first, which completes its pending callbacks with
     * ERR_AD_DESTROYED.
     */
    private fun ensureRewardAd(activity: Activity, adpid: String): JSONObject? {
        if (!sdkInitialized) {
            return buildResult(
                ERR_SDK_NOT_INITIALIZED,
                "uni-ad SDK 尚未初始化",
                emptyMap()
            )
        }

        // Reuse depends only on a matching adpid; whether the ad is ready is decided later by the
        // caller.
        if (rewardAd != null && rewardAdId == adpid) {
            logInfo("ensure_reward_reuse", buildRewardInfo(adpid))
            return null
        }

        logInfo("ensure_reward_create", buildRewardInfo(adpid))
        releaseReward()
        try {
            val ad = RewardAd(activity)
            // The listener captures this call's adpid, so its events and results carry the adpid
            // the ad was created for.
            ad.setListener(object : RewardListener {
                // Marks the ad as consumed but leaves the show callback pending; the reward
                // outcome is known only at close.
                override fun onShow() {
                    rewardReady = false
                    logInfo("show_reward_success", buildRewardInfo(adpid))
                    emitRewardEvent(
                        eventName = "show",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null,
                        rewarded = null,
                        provider = null
                    )
                }

                override fun onClose() {
                    // Snapshots keep the logged, emitted and returned values identical, even if
                    // the callback starts a new show that resets the fields.
                    val rewardedSnapshot = rewarded
                    val providerSnapshot = provider
                    logInfo(
                        "show_reward_closed",
                        buildRewardInfo(adpid).also {
                            it["rewarded"] = rewardedSnapshot
                            it["provider"] = providerSnapshot
                        }
                    )
                    emitRewardEvent(
                        eventName = "closed",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null,
                        rewarded = rewardedSnapshot,
                        provider = providerSnapshot
                    )
                    // Example: onReward with provider "p" followed by onClose gives errCode 0,
                    // rewarded true and provider "p", plus the reward info.
                    invokeRewardShowCallback(
                        buildResult(
                            0,
                            "ok",
                            mutableMapOf<String, Any?>(
                                "rewarded" to rewardedSnapshot,
                                "provider" to providerSnapshot
                            ).also { it.putAll(buildRewardInfo(adpid)) }
                        )
                    )
                    // The reset comes after the callback, so the result above carries this show's
                    // values.
                    rewarded = false
                    provider = null
                }

                // Passes the SDK's own error code and message through as errCode and errMsg, with
                // a default message when msg is empty. rewarded is reported as false even after an
                // earlier onReward.
                override fun onError(err: Int, msg: String) {
                    rewardReady = false
                    val providerSnapshot = provider
                    logWarning(
                        "show_reward_error",
                        buildRewardInfo(adpid).also {
                            it["errCode"] = err
                            it["errMsg"] = msg
                            it["provider"] = providerSnapshot
                        }
                    )
                    emitRewardEvent(
                        eventName = "show_error",
                        adpid = adpid,
                        errCode = err,
                        errMsg = msg,
                        rewarded = false,
                        provider = providerSnapshot
                    )
                    invokeRewardShowCallback(
                        buildResult(
                            err,
                            msg.ifEmpty { "uni-ad 激励视频播放失败" },
                            mutableMapOf<String, Any?>(
                                "rewarded" to false,
                                "provider" to providerSnapshot
                            ).also { it.putAll(buildRewardInfo(adpid)) }
                        )
                    )
                    rewarded = false
                    provider = null
                }

                override fun onReward(reward: JSONObject) {
                    rewarded = true
                    // A blank provider becomes null, so it is left out of both emitted events and
                    // results.
                    provider = reward.optString("provider").takeUnless { it.isNullOrBlank() }
                    logInfo(
                        "reward_rewarded",
                        buildRewardInfo(adpid).also { it["provider"] = provider }
                    )
                    emitRewardEvent(
                        eventName = "rewarded",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null,
                        rewarded = true,
                        provider = provider
                    )
                }

                // Skip, play-end and click are only forwarded as events; they change no state and
                // answer no callback.
                override fun onSkip() {
                    emitRewardEvent(
                        eventName = "skip",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null,
                        rewarded = null,
                        provider = null
                    )
                }

                override fun onVideoPlayEnd() {
                    emitRewardEvent(
                        eventName = "video_play_end",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null,
                        rewarded = null,
                        provider = null
                    )
                }

                override fun onClick() {
                    emitRewardEvent(
                        eventName = "clicked",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null,
                        rewarded = null,
                        provider = null
                    )
                }
            })
            // Fields are assigned only after setListener succeeded. The new ad starts not ready
            // until a load completes.
            rewardAd = ad
            rewardAdId = adpid
            rewardReady = false
            rewarded = false
            provider = null
            logInfo("ensure_reward_create_success", buildRewardInfo(adpid))
            return null
        } catch (t: Throwable) {
            // Release clears any partial state before the error result is returned to loadReward.
            releaseReward()
            logError("ensure_reward_create_exception", buildRewardInfo(adpid), t)
            return buildResult(
                ERR_CREATE_AD_FAILED,
                "创建 uni-ad 激励视频对象失败: ${t.message ?: "unknown"}",
                buildRewardInfo(adpid)
            )
        }
    }

    /**
     * Interstitial version of ensureRewardAd: it reuses the ad on a matching adpid, and otherwise
     * releases the old ad and builds a new one.
     */
    private fun ensureInterstitial(activity: Activity, adpid: String): JSONObject? {
        if (!sdkInitialized) {
            return buildResult(
                ERR_SDK_NOT_INITIALIZED,
                "uni-ad SDK 尚未初始化",
                emptyMap()
            )
        }

        if (interstitialAd != null && interstitialAdId == adpid) {
            logInfo("ensure_interstitial_reuse", buildInterstitialInfo(adpid))
            return null
        }

        logInfo("ensure_interstitial_create", buildInterstitialInfo(adpid))
        releaseInterstitial()
        try {
            val ad = InterstitialAd(activity)
            ad.setListener(object : InterstitialListener {
                // Completes the show callback with success as soon as the ad appears; the later
                // onClose only emits an event.
                override fun onShow() {
                    interstitialReady = false
                    logInfo("show_interstitial_success", buildInterstitialInfo(adpid))
                    emitInterstitialEvent(
                        eventName = "show",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null
                    )
                    invokeInterstitialShowCallback(
                        buildResult(0, "ok", buildInterstitialInfo(adpid))
                    )
                }

                override fun onClose() {
                    emitInterstitialEvent(
                        eventName = "closed",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null
                    )
                }

                // If onShow already consumed the callback, only the log and event remain;
                // otherwise the caller gets the SDK error.
                override fun onError(err: Int, msg: String) {
                    interstitialReady = false
                    logWarning(
                        "show_interstitial_error",
                        buildInterstitialInfo(adpid).also {
                            it["errCode"] = err
                            it["errMsg"] = msg
                        }
                    )
                    emitInterstitialEvent(
                        eventName = "show_error",
                        adpid = adpid,
                        errCode = err,
                        errMsg = msg
                    )
                    invokeInterstitialShowCallback(
                        buildResult(
                            err,
                            msg.ifEmpty { "uni-ad 插屏展示失败" },
                            buildInterstitialInfo(adpid)
                        )
                    )
                }

                override fun onSkip() {
                    emitInterstitialEvent(
                        eventName = "skip",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null
                    )
                }

                override fun onVideoPlayEnd() {
                    emitInterstitialEvent(
                        eventName = "video_play_end",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null
                    )
                }

                override fun onClick() {
                    emitInterstitialEvent(
                        eventName = "clicked",
                        adpid = adpid,
                        errCode = null,
                        errMsg = null
                    )
                }
            })
            // As with reward ads, the new interstitial is stored not ready until a load completes.
            interstitialAd = ad
            interstitialAdId = adpid
            interstitialReady = false
            logInfo("ensure_interstitial_create_success", buildInterstitialInfo(adpid))
            return null
        } catch (t: Throwable) {
            releaseInterstitial()
            logError("ensure_interstitial_create_exception", buildInterstitialInfo(adpid), t)
            return buildResult(
                ERR_CREATE_AD_FAILED,
                "创建 uni-ad 插屏对象失败: ${t.message ?: "unknown"}",
                buildInterstitialInfo(adpid)
            )
        }
    }

    /**
     * Optional fields are set only when non-empty, so null and "" both leave them unset on the
     * builder.
     */
    private fun buildAdRequest(
        adpid: String,
        userId: String?,
        extraParamsJson: String?
    ): AdRequest {
        val builder = AdRequest.Builder()
        builder.setAdpId(adpid)
        if (!userId.isNullOrEmpty()) {
            builder.setUserId(userId)
        }
        if (!extraParamsJson.isNullOrEmpty()) {
            builder.setExtraParams(extraParamsJson)
        }
        return builder.build()
    }

    /**
     * Builds one event map: optional fields are added only when present, then the current reward
     * info is merged in. Of its keys, only adpid and adUnitId overlap, and they hold the same
     * value.
     */
    private fun emitRewardEvent(
        eventName: String,
        adpid: String,
        errCode: Int?,
        errMsg: String?,
        rewarded: Boolean?,
        provider: String?
    ) {
        val payload = mutableMapOf<String, Any?>(
            "type" to "uniad_reward_video",
            "event" to eventName,
            "adpid" to adpid,
            "adUnitId" to adpid
        )
        if (errCode != null) payload["errCode"] = errCode
        if (!errMsg.isNullOrEmpty()) payload["errMsg"] = errMsg
        if (rewarded != null) payload["rewarded"] = rewarded
        if (!provider.isNullOrEmpty()) payload["provider"] = provider
        payload.putAll(buildRewardInfo(adpid))
        logInfo("emit_reward_event", payload)
        postEvent(payload)
    }

    /**
     * Same as emitRewardEvent, but without rewarded or provider, and with "uniad_interstitial" as
     * the type.
     */
    private fun emitInterstitialEvent(
        eventName: String,
        adpid: String,
        errCode: Int?,
        errMsg: String?
    ) {
        val payload = mutableMapOf<String, Any?>(
            "type" to "uniad_interstitial",
            "event" to eventName,
            "adpid" to adpid,
            "adUnitId" to adpid
        )
        if (errCode != null) payload["errCode"] = errCode
        if (!errMsg.isNullOrEmpty()) payload["errMsg"] = errMsg
        payload.putAll(buildInterstitialInfo(adpid))
        logInfo("emit_interstitial_event", payload)
        postEvent(payload)
    }

    /**
     * The slot is cleared before the call, so a callback that starts a new load stores its own
     * callback without it being wiped afterwards.
     */
    private fun invokeRewardLoadCallback(result: JSONObject) {
        val callback = rewardLoadCallback ?: return
        rewardLoadCallback = null
        callback(result)
    }

    private fun invokeRewardShowCallback(result: JSONObject) {
        val callback = rewardShowCallback ?: return
        rewardShowCallback = null
        callback(result)
    }

    private fun invokeInterstitialLoadCallback(result: JSONObject) {
        val callback = interstitialLoadCallback ?: return
        interstitialLoadCallback = null
        callback(result)
    }

    private fun invokeInterstitialShowCallback(result: JSONObject) {
        val callback = interstitialShowCallback ?: return
        interstitialShowCallback = null
        callback(result)
    }

    /**
     * Completes any pending load and show callbacks with ERR_AD_DESTROYED. The show result carries
     * provider as it was before the reset. Exceptions from destroy are ignored, and then every
     * reward field is cleared.
     */
    private fun releaseReward() {
        val releasedAdpid = rewardAdId ?: ""
        // Logs only when there is something to release, so repeated calls stay quiet.
        if (rewardAd != null || rewardLoadCallback != null || rewardShowCallback != null) {
            logInfo(
                "release_reward",
                buildRewardInfo(releasedAdpid).also {
                    it["rewarded"] = rewarded
                    it["provider"] = provider
                }
            )
        }
        invokeRewardLoadCallback(
            buildResult(
                ERR_AD_DESTROYED,
                "uni-ad 激励视频对象已销毁，加载流程终止",
                buildBaseInfo(releasedAdpid)
            )
        )
        invokeRewardShowCallback(
            buildResult(
                ERR_AD_DESTROYED,
                "uni-ad 激励视频对象已销毁，展示流程终止",
                mutableMapOf<String, Any?>(
                    "rewarded" to false,
                    "provider" to provider
                ).also { it.putAll(buildBaseInfo(releasedAdpid)) }
            )
        )
        try {
            rewardAd?.destroy()
        } catch (e: Throwable) {
        }
        rewardAd = null
        rewardAdId = null
        rewardReady = false
        rewarded = false
        provider = null
    }

    /**
     * Completes pending interstitial callbacks with ERR_AD_DESTROYED, destroys the ad ignoring
     * exceptions, then clears the interstitial fields.
     */
    private fun releaseInterstitial() {
        val releasedAdpid = interstitialAdId ?: ""
        if (interstitialAd != null || interstitialLoadCallback != null || interstitialShowCallback != null) {
            logInfo("release_interstitial", buildInterstitialInfo(releasedAdpid))
        }
        invokeInterstitialLoadCallback(
            buildResult(
                ERR_AD_DESTROYED,
                "uni-ad 插屏对象已销毁，加载流程终止",
                buildBaseInfo(releasedAdpid)
            )
        )
        invokeInterstitialShowCallback(
            buildResult(
                ERR_AD_DESTROYED,
                "uni-ad 插屏对象已销毁，展示流程终止",
                buildBaseInfo(releasedAdpid)
            )
        )
        try {
            interstitialAd?.destroy()
        } catch (e: Throwable) {
        }
        interstitialAd = null
        interstitialAdId = null
        interstitialReady = false
    }

    private fun logInfo(event: String, payload: Map<String, Any?>) {
        Log.i(LOG_TAG, "[$event] $payload")
    }

    private fun logWarning(event: String, payload: Map<String, Any?>) {
        Log.w(LOG_TAG, "[$event] $payload")
    }

    /**
     * The stack trace is attached only when a throwable is given.
     */
    private fun logError(event: String, payload: Map<String, Any?>, throwable: Throwable? = null) {
        if (throwable == null) {
            Log.e(LOG_TAG, "[$event] $payload")
        } else {
            Log.e(LOG_TAG, "[$event] $payload", throwable)
        }
    }

    /**
     * ts is wall-clock milliseconds at build time; appId and adId appear as "" before a successful
     * init.
     */
    private fun buildBaseInfo(adpid: String): MutableMap<String, Any?> {
        return mutableMapOf(
            "sdkReady" to sdkInitialized,
            "appId" to (appId ?: ""),
            "adId" to (adId ?: ""),
            "adpid" to adpid,
            "adUnitId" to adpid,
            "ts" to System.currentTimeMillis()
        )
    }

    /**
     * Adds the reward ad state to the base info; isValid reads false when there is no ad or when
     * the SDK call throws.
     */
    private fun buildRewardInfo(adpid: String): MutableMap<String, Any?> {
        val ad = rewardAd
        val info = buildBaseInfo(adpid)
        info["hasAdObject"] = ad != null
        info["isReady"] = rewardReady
        info["isValid"] = invokeBooleanSafely { ad?.isValid() ?: false }
        return info
    }

    private fun buildInterstitialInfo(adpid: String): MutableMap<String, Any?> {
        val ad = interstitialAd
        val info = buildBaseInfo(adpid)
        info["hasAdObject"] = ad != null
        info["isReady"] = interstitialReady
        info["isValid"] = invokeBooleanSafely { ad?.isValid() ?: false }
        return info
    }

    private fun invokeBooleanSafely(block: () -> Boolean): Boolean {
        return try {
            block()
        } catch (e: Throwable) {
            false
        }
    }

    private fun jsonArrayToString(array: JSONArray?): String {
        return array?.toString() ?: "null"
    }

    /**
     * Null values are dropped rather than written as JSON null. Example: with extra {"rewarded" to
     * false, "provider" to null}, the result holds errCode, errMsg and rewarded only.
     */
    private fun buildResult(
        errCode: Int,
        errMsg: String,
        extra: Map<String, Any?>
    ): JSONObject {
        val result = JSONObject()
        result.put("errCode", errCode)
        result.put("errMsg", errMsg)
        extra.forEach { (key, value) ->
            if (value != null) result.put(key, value)
        }
        return result
    }

    /**
     * Exceptions from the receiver are swallowed, so an event failure cannot interrupt a listener
     * callback or skip the state resets that follow it.
     */
    private fun postEvent(event: Map<String, Any?>) {
        try {
            emitEvent(event)
        } catch (e: Throwable) {
            // Failures of the event receiver are ignored.
        }
    }

    /**
     * Runs the action inline when already on the main thread, so callbacks may fire before the
     * public method returns; otherwise the action is posted through runOnUiThread.
     */
    private fun runOnMainThread(activity: Activity, action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            activity.runOnUiThread { action() }
        }
    }

    /**
     * Bridge errors use negative codes, and ERR_AD_NOT_READY is 2001. Listener onError results
     * pass the SDK's own code through as errCode.
     */
    companion object {
        private const val LOG_TAG = "UniAdBridge"

        private const val ERR_SDK_INIT_EXCEPTION = -3
        private const val ERR_SDK_NOT_INITIALIZED = -5
        private const val ERR_CREATE_AD_FAILED = -4
        private const val ERR_AD_NOT_FOUND = -6
        private const val ERR_INVOKE_AD_FAILED = -7
        private const val ERR_SHOW_AD_FAILED = -8
        private const val ERR_PENDING_REQUEST = -9
        private const val ERR_INVALID_PARAM = -10
        private const val ERR_SDK_CONFIG_CONFLICT = -11
        private const val ERR_AD_DESTROYED = -12
        private const val ERR_AD_NOT_READY = 2001
    }
}
