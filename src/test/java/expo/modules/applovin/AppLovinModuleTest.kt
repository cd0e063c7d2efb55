/*
 * Exercises AppLovinModule end to end through HostFixture. It covers the init sequence from
 * consent through waiting_pools to ready, the failure when the pool config resource is missing,
 * pool creation and replacement, consent fallback, failed loads, ensurePreloaded's limit,
 * full-screen shows, taking and releasing native ads, and pool targets. The top-level extensions
 * are shared with the other tests in the package: configure builds the config DTO, awaitReady and
 * poolSize poll isReady and the events, and graph reads the process-wide graph.
 */
package expo.modules.applovin

import android.app.Application
import com.applovin.sdk.AppLovinStandIn
import com.google.android.ump.FormError
import com.google.android.ump.UmpStandIn
import expo.modules.applovin.applovin.bridge.AdHandleDataRecord
import expo.modules.applovin.applovin.bridge.AppLovinModule
import expo.modules.applovin.applovin.bridge.ensurePreload
import expo.modules.applovin.applovin.config.AdsConfigDto
import expo.modules.applovin.applovin.config.PoolDto
import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.applovin.core.types.ResponseId
import expo.modules.kotlin.HostStandIn
import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** `configurePools` with one pool per (id, type), ad unit `unit-<id>`. */
internal fun HostFixture.configure(vararg pools: Pair<String, String>, preload: Int = 1) =
    call("configurePools", AdsConfigDto().apply {
        // Every pool gets ad unit unit-<id> and the same preload; configure("feed" to "native")
        // yields one PoolDto with id feed, type native, adUnitId unit-feed and preload 1.
        this.pools = pools.map { (id, type) ->
            PoolDto().apply { this.id = id; this.type = type; adUnitId = "unit-$id"; this.preload = preload }
        }
    })

/**
 * Idles the main looper until isReady is true for every named pool, and fails after idleUntil's
 * timeout.
 */
internal fun HostFixture.awaitReady(vararg pools: String) = idleUntil { pools.all { sync("isReady", it) == true } }

/** Size of [pool] in its last `onPoolChanged`. */
internal fun HostFixture.poolSize(pool: String) = events("onPoolChanged").lastOrNull { it.getString("pool") == pool }?.getInt("size")

/**
 * Goes through AppLovinGraphHolder.getOrBuild for the fixture's application, so a graph is built
 * if none is held.
 */
internal fun HostFixture.graph() = AppLovinGraphHolder.getOrBuild(activity.application)

/** The jobs as JS drives them through the module in the host stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AppLovinModuleTest {
    @Test
    fun initializeGoesThroughConsentAndIsReadyOncePoolsAreConfigured() = HostFixture().use { f ->
        // OnCreate with an Activity has started the bootstrap: the consent step waits for UMP.
        assertEquals("consent", f.sync("getInitStatus"))
        assertEquals(Unit, f.call("initialize"))
        assertEquals("waiting_pools", f.sync("getInitStatus"))
        // isAdsReady stays false until pools exist, even though initialize has resolved.
        assertEquals(false, f.sync("isAdsReady"))
        assertNull(f.sync("getInitErrorCode"))
        f.configure("inter" to "interstitial", preload = 0)
        assertEquals("ready", f.sync("getInitStatus"))
        assertEquals(true, f.sync("isAdsReady"))
        f.call("initialize") // joins the one bootstrap: no second run
        // distinct() folds repeated status events, so this checks the order in which each status
        // first appears.
        assertEquals(listOf("consent", "waiting_pools", "ready"), f.events("onInitStateChanged").map { it.getString("status") }.distinct())
        val timing = f.events("onInitTiming").single()
        assertEquals("success", timing.getString("status"))
        assertFalse(timing.containsKey("error_code"))
        assertTrue(timing.getBoolean("is_debug_session")) // the example's test device id
        assertTrue(f.events("onInitFailed").isEmpty() && f.events("onConsentInfo").isEmpty())
    }

    @Test
    fun initFailsWithoutTheConfigResource() = HostFixture(withActivity = false).use { f ->
        // An app whose package has no res/raw/expo_applovin_pools: the graph is built for it.
        AppLovinGraphHolder.reset()
        // An Application with another package name and the real application as its base context;
        // getApplicationContext returns itself, so lookups through the application context see
        // this package name.
        val app = object : Application() {
            init { attachBaseContext(f.activity.application) }
            override fun getPackageName() = "no.such.app"
            override fun getApplicationContext() = this
        }
        val host = HostStandIn(app).apply { appContext.currentActivity = f.activity; load(AppLovinModule()); create() }
        f.idle()
        assertEquals("failed", host.callSync("getInitStatus"))
        assertEquals("internal", host.callSync("getInitErrorCode"))
        // The error message names the resource that was looked for.
        assertTrue((host.callSync("getInitErrorMessage") as String).contains("expo_applovin_pools"))
        val failed = host.events.single { it.first == "onInitFailed" }.second!!
        assertEquals("internal", failed.getBundle("error")!!.getString("code"))
        val timing = host.events.single { it.first == "onInitTiming" }.second!!
        assertEquals("failed", timing.getString("status"))
        assertEquals("internal", timing.getString("error_code"))
        host.destroy()
    }

    @Test
    fun configurePoolsCreatesOnePoolPerTypeAndReplacesThem() = HostFixture().use { f ->
        val pools = listOf("inter" to "interstitial", "open" to "app_open", "reward" to "rewarded", "feed" to "native")
        f.configure(*pools.toTypedArray())
        assertEquals(pools, f.events("onPoolCreated").map { it.getString("pool") to it.getString("type") })
        assertEquals("unit-feed", f.events("onPoolCreated").last().getString("adUnitId"))
        f.awaitReady(*pools.map { it.first }.toTypedArray()) // each type's loader fills its pool

        f.configure("feed2" to "native", preload = 0)
        // Reconfiguring with one new pool destroys all four old pools, each with reason
        // reconfigure.
        assertEquals(pools.map { it.first }.toSet(), f.events("onPoolDestroyed").map { it.getString("pool") }.toSet())
        assertEquals("reconfigure", f.events("onPoolDestroyed").first().getString("reason"))
        assertEquals("feed2", f.events("onPoolCreated").last().getString("pool"))
        // feed no longer exists, so isReady gives false rather than rejecting.
        assertEquals(false, f.sync("isReady", "feed"))
    }

    @Test
    fun consentFailingEveryAttemptFallsBackToStoredConsent() = HostFixture(withActivity = false).use { f ->
        UmpStandIn.failNextUpdates(FormError(2, "network"), times = 3)
        f.host.appContext.currentActivity = f.activity
        f.call("initialize")
        assertEquals("success", f.events("onInitTiming").single().getString("status"))
        f.configure("inter" to "interstitial")
        // No consent stored from an earlier flow: no ad is requested.
        assertFalse(f.graph().consent.canRequestAds.value)
        f.idle()
        assertEquals(false, f.sync("isReady", "inter"))
        assertTrue(f.events("onPoolFetched").isEmpty())
    }

    @Test
    fun aFailedLoadIsReportedWithItsCode() = HostFixture().use { f ->
        AppLovinStandIn.failNextLoads(1, -1)
        f.configure("inter" to "interstitial")
        f.idleUntil { f.events("onPoolFetched").isNotEmpty() }
        val fetched = f.events("onPoolFetched").single()
        assertEquals(listOf("no_fill", "no_fill", 1), listOf(fetched.getString("outcome"), fetched.getString("primary_error_code"), fetched.getInt("failed")))
        assertEquals(false, f.sync("isReady", "inter"))
    }

    @Test
    fun ensurePreloadedFillsThePoolWithinItsRateLimit() = HostFixture().use { f ->
        f.configure("feed" to "native", preload = 0)
        // On an empty pool with count 2, the prefetch event records requested_count 2 and one
        // triggered load, and the call resolves once the pool holds an ad.
        f.call("ensurePreloaded", "feed", 2, 2L) // returns once the pool has an ad
        assertEquals(true, f.sync("isReady", "feed"))
        val prefetch = f.events("onPoolPrefetch").single()
        assertEquals(2, prefetch.getInt("requested_count"))
        assertEquals(1, prefetch.getInt("triggered_loads"))
        f.idleUntil { f.poolSize("feed") == 2 }
        f.call("ensurePreloaded", "feed", 2, 2L)
        // The next call with the same last argument rejects with ensure_preload_limit, although
        // the call just before it resolved.
        assertEquals("ensure_preload_limit", f.rejection("ensurePreloaded", "feed", 1, 2L))
        // A JS number may come as a Double: the limit still applies.
        val module = AppLovinModule().apply { appContext = f.host.appContext }
        // runCatching turns the rejection into the async result, so the code can be read once the
        // looper has run the work.
        val direct = f.host.scope.async { runCatching { module.ensurePreload(arrayOf("feed", 1, 2.0)) }.exceptionOrNull() }
        f.idleUntil { direct.isCompleted }
        assertEquals("ensure_preload_limit", (direct.getCompleted() as CodedException).code)
    }

    @Test
    fun showsPlayTheAdAndReportIt() = HostFixture().use { f ->
        f.configure("inter" to "interstitial", "open" to "app_open", "reward" to "rewarded")
        f.awaitReady("inter", "open", "reward")
        assertEquals(Unit, f.call("showInterstitial", "inter", "level_end"))
        assertEquals(Unit, f.call("showAppOpen", "open", null))
        for ((pool, type) in listOf("inter" to "interstitial", "open" to "app_open")) {
            for (name in listOf("onAdShown", "onAdImpression", "onAdRevenue", "onAdDismissed")) {
                val e = f.events(name).single { it.getString("pool") == pool }
                assertEquals(type, e.getString("type"))
                assertEquals(if (pool == "inter") "level_end" else null, e.getString("placement"))
            }
        }
        // The next reward reported has type gems and amount 5, and showRewarded resolves with that
        // reward.
        AppLovinStandIn.setReward("gems", 5)
        // A second rewarded load of the unit waits for the shared ad, without taking over the first.
        f.call("ensurePreloaded", "reward", 2, null)
        assertEquals(mapOf("earned" to true, "type" to "gems", "amount" to 5), f.call("showRewarded", "reward", "bonus"))

        f.awaitReady("inter")
        // inter is an interstitial pool, so showAppOpen on it rejects with not_ready.
        assertEquals("not_ready", f.rejection("showAppOpen", "inter", null)) // a pool of another type
        // One show fails with -23: showInterstitial rejects with internal, and no second onAdShown
        // appears for inter.
        AppLovinStandIn.failNextShows(1, -23)
        assertEquals("internal", f.rejection("showInterstitial", "inter", null))
        assertEquals(1, f.events("onAdShown").count { it.getString("pool") == "inter" })
    }

    @Test
    fun nativeAdIsTakenAsRecordAndReleased() = HostFixture().use { f ->
        f.configure("feed" to "native", preload = 2)
        f.idleUntil { f.poolSize("feed") == 2 }
        val ad = f.call("takeNativeAd", "feed", "list") as AdHandleDataRecord
        assertTrue(ad.headline!!.startsWith("Stand-in ad"))
        assertEquals("Open", ad.callToAction)
        assertEquals("Stand-in advertiser", ad.advertiser)
        // The record's responseId keys the live handle in the graph's activeHandles, and that
        // handle keeps the placement passed to takeNativeAd.
        val handle = f.graph().activeHandles[ResponseId(ad.responseId)] as AppLovinNativeAdHandle
        assertEquals("list", handle.placement)
        f.call("releaseNativeAd", ad.responseId, false) // destroyed on the main looper's next turn
        assertTrue(handle.isDestroyed() && f.graph().activeHandles.isEmpty())

        val second = f.call("takeNativeAd", "feed", null) as AdHandleDataRecord
        val h2 = f.graph().activeHandles.getValue(ResponseId(second.responseId))
        // Releasing with true also ends with the handle destroyed.
        f.call("releaseNativeAd", second.responseId, true)
        assertTrue((h2 as AppLovinNativeAdHandle).isDestroyed())
    }

    @Test
    fun poolTargetFillsThePoolAndResetGoesBackToPreload() = HostFixture().use { f ->
        f.configure("feed" to "native", preload = 1)
        f.idleUntil { f.poolSize("feed") == 1 }
        f.call("setPoolTarget", "feed", 3)
        f.idleUntil { f.poolSize("feed") == 3 }
        f.call("resetPoolTarget", "feed")
        // The filter runs again on every call, so idleUntil sees events that arrive while it
        // polls.
        val changes = { f.events("onPoolChanged").filter { it.getString("reason") == "target_changed" } }
        f.idleUntil { changes().size == 2 }
        // setPoolTarget raised the target to 3, and resetPoolTarget brought it back to the preload
        // of 1.
        assertEquals(listOf(3, 1), changes().map { it.getInt("target") })
    }
}
