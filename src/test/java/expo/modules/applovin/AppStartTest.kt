/*
 * Checks app start: the package's application listener initializes the SDK before initialize is
 * called, a stopped Activity keeps pools from loading until it resumes, and an Activity entering
 * the foreground starts the bootstrap only once.
 */
package expo.modules.applovin

import com.applovin.sdk.AppLovinSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** App start: early init from the package's listener, and the process lifecycle reaching every pool. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun earlyInitInitialisesTheSdkAndBackgroundHoldsLoadsUntilForeground() = HostFixture().use { f ->
        // The package's listener started the SDK initialisation before the Activity's bootstrap.
        assertTrue(AppLovinSdk.getInstance(f.activity).isInitialized)
        f.call("initialize")
        assertTrue(f.events("onInitTiming").single().getBoolean("mobile_ads_preloaded"))

        f.configure("inter" to "interstitial", "feed" to "native", preload = 0)
        f.activityController.pause().stop()
        f.idle() // the process lifecycle reaches the pools on the main looper
        f.call("setPoolTarget", "inter", 1)
        f.call("setPoolTarget", "feed", 1)
        // Twenty rounds of idling and short sleeps give any load time to land; none should land
        // while the Activity is stopped.
        repeat(20) { f.idle(); Thread.sleep(5) }
        assertEquals(listOf(false, false), listOf(f.sync("isReady", "inter"), f.sync("isReady", "feed")))

        f.activityController.start().resume()
        f.awaitReady("inter", "feed")
    }

    @Test
    fun anActivityEnteringTheForegroundStartsTheBootstrapOnce() = HostFixture(withActivity = false).use { f ->
        assertEquals("pending", f.sync("getInitStatus"))
        f.host.enterForeground(f.activity)
        f.idleUntil { f.sync("getInitStatus") == "waiting_pools" }
        // A second foreground entry must not start another bootstrap, so only one onInitTiming is
        // sent.
        f.host.enterForeground(f.activity)
        repeat(10) { f.idle() }
        assertEquals(1, f.events("onInitTiming").size)
    }
}
