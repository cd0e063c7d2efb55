/*
 * Drives AppLovinModule's JS functions through HostFixture and checks their argument checks and
 * rejection codes. A blank pool id gives invalid_request and an unknown id gives unknown_pool.
 * Show functions give app_not_foreground while there is no current Activity, and probe stays false
 * until a configured pool holds an ad. A module created after initialize and configurePools gets
 * onInitTiming and one onPoolCreated per pool, sent once.
 */
package expo.modules.applovin

import com.applovin.sdk.AppLovinSdk
import expo.modules.applovin.applovin.bridge.AppLovinModule
import expo.modules.kotlin.HostStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each JS function's checks, the probe and the events' way to JS. */
@RunWith(RobolectricTestRunner::class)
class AppLovinModuleApiTest {
    @Test
    fun poolFunctionsRejectBlankAndUnknownPools() = HostFixture().use { f ->
        f.configure("inter" to "interstitial", preload = 0)
        // Each function gets arguments that are valid apart from the pool id, so the id alone
        // decides the rejection.
        val calls = mapOf<String, (String) -> Array<Any?>>(
            "loadAd" to { p -> arrayOf(p) },
            "setPoolTarget" to { p -> arrayOf(p, 1) },
            "resetPoolTarget" to { p -> arrayOf(p) },
            "showInterstitial" to { p -> arrayOf(p, null) },
            "showAppOpen" to { p -> arrayOf(p, null) },
            "showRewarded" to { p -> arrayOf(p, null) },
            "ensurePreloaded" to { p -> arrayOf(p, 1, null) },
            "takeNativeAd" to { p -> arrayOf(p, null) },
        )
        for ((name, args) in calls) {
            assertEquals(name, "invalid_request", f.rejection(name, *args(" ")))
        }
        // take(6) leaves out ensurePreloaded and takeNativeAd, which answer an unknown pool
        // differently: the first with invalid_request, the second by resolving null.
        for (name in calls.keys.take(6)) {
            assertEquals(name, "unknown_pool", f.rejection(name, *calls.getValue(name)("nope")))
        }
        // ensurePreloaded turns the graph's argument checks into invalid_request.
        assertEquals("invalid_request", f.rejection("ensurePreloaded", "nope", 1, null))
        // A count of 0 is also turned into invalid_request.
        assertEquals("invalid_request", f.rejection("ensurePreloaded", "inter", 0, null))
        assertNull(f.call("takeNativeAd", "nope", null))
        assertNull(f.call("takeNativeAd", "inter", null)) // not a native pool
        assertEquals(false, f.sync("isReady", " "))
        assertEquals(false, f.sync("isReady", "nope"))
    }

    @Test
    fun loadAdAndProbeWaitForConfiguredPools() = HostFixture().use { f ->
        assertEquals(Unit, f.call("loadAd", "feed")) // skipped before configurePools
        assertEquals(false, f.sync("probe", "feed"))
        f.configure("feed" to "native", preload = 0)
        assertEquals(false, f.sync("probe", " "))
        assertEquals(false, f.sync("probe", "feed"))
        f.idle()
        val requested = f.events("onAdRequested").single()
        assertEquals("feed", requested.getString("pool"))
        assertEquals("native", requested.getString("type")) // serializer rebuilt by configurePools
        // After configuration loadAd starts a load; awaitReady idles until isReady is true, and
        // probe then reports true as well.
        f.call("loadAd", "feed")
        f.awaitReady("feed")
        assertEquals(true, f.sync("probe", "feed"))
    }

    @Test
    fun activityFunctionsNeedAnActivityAndPrivacyFollowsConsent() = HostFixture(withActivity = false).use { f ->
        f.configure("inter" to "interstitial", "open" to "app_open", "reward" to "rewarded", preload = 0)
        for (name in listOf("showInterstitial", "showAppOpen", "showRewarded")) {
            assertEquals(name, "app_not_foreground", f.rejection(name, "inter", null))
        }
        assertEquals("app_not_foreground", f.rejection("showPrivacyOptions"))
        assertEquals("app_not_foreground", f.rejection("showMediationDebugger"))
        // Without an Activity initialize rejects with internal, and the status stays pending.
        assertEquals("internal", f.rejection("initialize"))
        assertEquals("pending", f.sync("getInitStatus"))

        f.host.appContext.currentActivity = f.activity
        // Before the consent flow UMP has no privacy options form to show.
        assertEquals("internal", f.rejection("showPrivacyOptions"))
        assertEquals(false, f.sync("isPrivacyOptionsRequired"))
        f.call("initialize")
        assertEquals(true, f.sync("isPrivacyOptionsRequired")) // debugGeography EEA
        assertEquals(true, f.call("hasSupportedCmp"))
        assertEquals(Unit, f.call("showPrivacyOptions"))
        f.call("showMediationDebugger")
        // mediationDebuggerShown counts the debugger openings recorded on this Activity's
        // AppLovinSdk instance.
        assertEquals(1, AppLovinSdk.getInstance(f.activity).mediationDebuggerShown)
    }

    @Test
    fun aModuleCreatedLaterGetsInitTimingAndPoolsReplayedOnce() = HostFixture().use { f ->
        f.call("initialize")
        f.configure("inter" to "interstitial", "feed" to "native", preload = 0)
        // A second HostStandIn loads and creates its own module after init; its events list holds
        // only what was replayed to it.
        val late = HostStandIn(f.activity.application).apply { load(AppLovinModule()); create() }
        f.idle()
        assertEquals(listOf("onInitTiming", "onPoolCreated", "onPoolCreated"), late.events.map { it.first })
        // Bundles are compared through toString, because Bundle has no value equality.
        assertEquals(f.events("onInitTiming").single().toString(), late.events[0].second.toString())
        assertEquals("feed", late.events[2].second!!.getString("pool"))
        late.destroy()
    }
}
