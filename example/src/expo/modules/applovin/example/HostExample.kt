/*
 * Drives the ads module end to end under Robolectric through HostStandIn, printing every call, its
 * result and each event sent to JS. run() builds an Activity and loads the module named first in
 * expo-module.config.json. It then follows a fixed script: initialize, configure four pools, wait
 * until all are ready, show the full-screen ads, take and release a native ad, mount a native ad
 * view, query privacy and init status, set the volume classes and destroy the host. Every call
 * goes through call(), which waits on the host's Deferred by advancing Robolectric's main looper,
 * so main-thread work the module queues really runs.
 */
package expo.modules.applovin.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.yandex.mobile.ads.common.AdVolumeController
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.retailmedia.RetailMediaAdViewBinder
import expo.modules.applovin.applovin.bridge.AdHandleDataRecord
import expo.modules.applovin.applovin.bridge.AppLovinSlotView
import expo.modules.applovin.applovin.bridge.NativeAdView
import expo.modules.applovin.applovin.config.AdsConfigDto
import expo.modules.applovin.applovin.config.PoolDto
import expo.modules.kotlin.HostStandIn
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yads.SdkComponents

/**
 * Plays the host's part under Robolectric and prints what JS would see: the Application has run the
 * package's listener (early init); an Activity starts; the module named in expo-module.config.json
 * is loaded and created; then the app's calls, each result and every event sent to JS.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private lateinit var host: HostStandIn

    @Test
    fun run() {
        // setup() takes the Activity through create, start and resume, so it can stand as the
        // host's current Activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The path is relative to the test's working directory; a missing file or an empty
        // android.modules array throws before anything is loaded.
        val moduleName = JSONObject(File("expo-module.config.json").readText())
            .getJSONObject("android").getJSONArray("modules").getString(0)
        host = HostStandIn(activity.application)
        host.appContext.currentActivity = activity
        // Events are printed as they arrive; mountNativeAd waits on host.events instead, which
        // keeps them as (name, body) pairs.
        host.onEvent = { name, body -> println("  event $name ${show(body)}") }
        host.load(moduleName)
        println("module ${host.definition.name} ($moduleName)")
        host.create()
        println("activity enters foreground")
        host.enterForeground(activity)

        call("initialize")
        // Pairs of pool id and type string; each id becomes adUnitId "unit-<id>", so "feed" loads
        // from "unit-feed", and every pool asks for one preloaded ad.
        val pools = listOf("inter" to "interstitial", "open" to "app_open", "reward" to "rewarded", "feed" to "native")
        call("configurePools", AdsConfigDto().apply {
            this.pools = pools.map { (id, type) ->
                PoolDto().apply { this.id = id; this.type = type; adUnitId = "unit-$id"; preload = 1 }
            }
        })
        call("ensurePreloaded", "feed", 2, 5L)
        // Loads finish asynchronously, so this idles the main looper until isReady is true for all
        // four pools; otherwise the show calls below would meet empty pools.
        idleUntil { pools.all { host.callSync("isReady", it.first) == true } }
        pools.forEach { println("isReady(${it.first}) -> ${host.callSync("isReady", it.first)}") }
        call("showInterstitial", "inter", "level_end")
        call("showAppOpen", "open", null)
        call("showRewarded", "reward", "bonus")
        // "nope" names no configured pool, so this prints whatever result or rejection the module
        // gives for an unknown pool.
        call("showInterstitial", "nope", null)

        // The cast fails the test if takeNativeAd resolved to null or was rejected, since call()
        // then returns null.
        val taken = call("takeNativeAd", "feed", "list") as AdHandleDataRecord
        call("releaseNativeAd", taken.responseId, true)

        mountNativeAd(activity)

        call("showPrivacyOptions")
        println("isPrivacyOptionsRequired -> ${host.callSync("isPrivacyOptionsRequired")}")
        println("getInitStatus -> ${host.callSync("getInitStatus")}")

        // Yandex ads classes of the same app.
        AdVolumeController.setMuted(true)
        AdVolumeController.setVolume(1.5f)
        // Reads back through the process-wide SdkComponents.instance, printing what the two setter
        // calls left stored.
        val volume = SdkComponents.instance.getVolumeSettings()
        println("yandex volume: muted=${volume.muted} volume=${volume.volume}")
        val binder = RetailMediaAdViewBinder.Builder(FrameLayout(activity))
            .setTitleView(TextView(activity).apply { text = "Title" })
            .setMediaView(MediaView(activity)).build()
        println("yandex binder: title=${binder.getTitleView()?.text} media=${binder.getMediaView()?.javaClass?.simpleName}")
        host.destroy()
    }

    /** `<AppLovinNativeAdView pool="feed">` with its JS children, on screen, then `updateAssetViews`. */
    private fun mountNativeAd(activity: Activity) {
        println("mount <AppLovinNativeAdView pool=feed>")
        // The generated id is what updateAssetViews later receives to find this view.
        val adView = host.createView(NativeAdView::class, activity).apply { id = View.generateViewId() }
        host.setProp(adView, "pool", "feed")
        host.setProp(adView, "placement", "feed_top")
        host.setProp(adView, "instanceId", "card-1")
        val title = TextView(activity)
        val body = TextView(activity)
        val cta = Button(activity)
        val icon = FrameLayout(activity)
        val media = host.createView(AppLovinSlotView::class, activity)
        // Each child gets a fresh id, later sent as its viewTag, and is added at index i, so the
        // order is title, body, cta, icon, media.
        listOf(title, body, cta, icon, media).forEachIndexed { i, child ->
            child.id = View.generateViewId()
            host.addChild(adView, child, i)
        }
        activity.setContentView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900))
        idleUntil { host.events.any { it.first == "onAdBound" } }
        // JS renders the creative's texts from onAdBound into its children.
        val bound = host.events.last { it.first == "onAdBound" }.second!!
        title.text = bound.getString("headline")
        body.text = bound.getString("body")
        cta.text = bound.getString("callToAction")
        call("updateAssetViews", adView.id, listOf(
            mapOf("type" to "headline", "viewTag" to title.id),
            mapOf("type" to "body", "viewTag" to body.id),
            mapOf("type" to "callToAction", "viewTag" to cta.id),
            mapOf("type" to "icon", "viewTag" to icon.id),
            mapOf("type" to "media", "viewTag" to media.id),
        ))
        // Waits for an onAdShown event whose body names the feed pool, so the click below lands on
        // a shown ad.
        idleUntil { host.events.any { it.first == "onAdShown" && it.second?.getString("pool") == "feed" } }
        println("click on '${cta.text}'")
        // idle() afterwards runs the main-thread work the click queued, so its events print before
        // the view is destroyed.
        cta.performClick()
        idle()
        host.destroyView(adView)
    }

    /**
     * A rejection is printed and turned into a null return instead of failing the test.
     */
    private fun call(name: String, vararg args: Any?): Any? {
        println("$name(${args.joinToString()})")
        val result = await(host.call(name, *args))
        // E.g. a CodedException with code "unknown_pool" prints as "rejected unknown_pool:
        // <message>"; other exceptions print by toString.
        println("  -> " + result.fold({ show(it) }, { "rejected ${(it as? CodedException)?.code ?: it}: ${it.message}" }))
        return result.getOrNull()
    }

    /**
     * By the time runBlocking starts, d is already complete, so await returns at once; runCatching
     * turns a rejection into Result.failure.
     */
    private fun <T> await(d: Deferred<T>): Result<T> {
        idleUntil { d.isCompleted }
        return runCatching { runBlocking { d.await() } }
    }

    /**
     * Runs the main-looper tasks due within the next 20 ms of Robolectric's clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun idleUntil(done: () -> Boolean) {
        // Real-time deadline: after 20 000 ms without done() the check throws
        // IllegalStateException "timed out"; the 5 ms sleep gives background threads time between
        // passes.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * Renders values recursively; Bundle keys are sorted for stable output, so a Bundle with b=1
     * and a=x prints "{a=x, b=1}", and Unit prints as "ok".
     */
    private fun show(value: Any?): String = when (value) {
        is Bundle -> value.keySet().sorted().joinToString(", ", "{", "}") { "$it=${show(value.get(it))}" }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is Unit -> "ok"
        else -> value.toString()
    }
}
