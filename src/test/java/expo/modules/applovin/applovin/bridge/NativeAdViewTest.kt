/*
 * Mounts NativeAdView through HostStandIn as JS would, with title, body, call-to-action, icon
 * container and an AppLovinSlotView for media as its children, then configures a native pool feed
 * through the module. Each test follows the view from binding (onAdBound once it is on screen with
 * an ad ready or loaded on demand), through updateAssetViews, shown, impression and click events,
 * to release when it is hidden, removed or moved to another pool. active is empty whenever no ad
 * is bound.
 */
package expo.modules.applovin.applovin.bridge

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.sdk.AppLovinStandIn
import com.google.android.gms.ads.nativead.MediaView
import expo.modules.applovin.AppLovinGraphHolder
import expo.modules.applovin.HostFixture
import expo.modules.applovin.applovin.config.AdsConfigDto
import expo.modules.applovin.applovin.config.PoolDto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.android.gms.ads.nativead.NativeAdView as GmaNativeAdView

/** `<AppLovinNativeAdView>` mounted through the host, bound from a native pool configured through the module. */
@RunWith(RobolectricTestRunner::class)
class NativeAdViewTest {
    private lateinit var f: HostFixture
    private lateinit var adView: NativeAdView
    private lateinit var title: TextView
    private lateinit var body: TextView
    private lateinit var cta: Button
    private lateinit var icon: FrameLayout
    private lateinit var media: AppLovinSlotView
    /**
     * A getter, so each read goes to the graph of the current test's fixture.
     */
    private val active get() = AppLovinGraphHolder.getOrBuild(f.activity.application).activeHandles

    @Before fun setUp() {
        f = HostFixture()
        val a = f.activity
        adView = f.host.createView(NativeAdView::class, a).apply { id = View.generateViewId() }
        f.host.setProp(adView, "pool", "feed")
        f.host.setProp(adView, "placement", "feed_top")
        f.host.setProp(adView, "instanceId", "card-1")
        title = TextView(a); body = TextView(a); cta = Button(a); icon = FrameLayout(a)
        media = f.host.createView(AppLovinSlotView::class, a)
        // Each child gets a generated id, which updateAssets passes as its viewTag.
        listOf(title, body, cta, icon, media).forEachIndexed { i, v ->
            v.id = View.generateViewId()
            f.host.addChild(adView, v, i)
        }
    }

    @After fun tearDown() = f.close()

    /**
     * With preload 0 the pool starts empty, so binding has to wait for an on-demand load.
     */
    private fun configure(preload: Int) {
        f.call("initialize")
        f.call("configurePools", AdsConfigDto().apply {
            pools = listOf(PoolDto().apply { id = "feed"; type = "native"; adUnitId = "unit-feed"; this.preload = preload })
        })
    }

    private fun onScreen() =
        f.activity.setContentView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 900))

    private fun awaitBound(): android.os.Bundle {
        f.idleUntil { f.events("onAdBound").isNotEmpty() }
        return f.events("onAdBound").single()
    }

    /**
     * Maps each asset type to the id of the child that shows it; the first argument addresses the
     * ad view by its id.
     */
    private fun updateAssets() = f.call("updateAssetViews", adView.id, listOf(
        mapOf("type" to "headline", "viewTag" to title.id),
        mapOf("type" to "body", "viewTag" to body.id),
        mapOf("type" to "callToAction", "viewTag" to cta.id),
        mapOf("type" to "icon", "viewTag" to icon.id),
        mapOf("type" to "media", "viewTag" to media.id),
    ))

    private fun awaitShownAndImpression() {
        f.idleUntil { f.events("onAdShown").isNotEmpty() && f.events("onAdImpression").isNotEmpty() }
        assertEquals("feed_top", f.events("onAdShown").single().getString("placement"))
    }

    @Test fun bindsShowsCountsOneClickAndReleasesWhenHidden() {
        configure(preload = 1)
        f.idleUntil { f.sync("isReady", "feed") == true }
        onScreen()
        val bound = awaitBound()
        assertEquals("feed", bound.getString("pool"))
        assertEquals("feed_top", bound.getString("placement"))
        assertEquals("card-1", bound.getString("instanceId"))
        assertTrue(bound.getString("headline")!!.startsWith("Stand-in ad "))
        assertEquals("Open", bound.getString("callToAction"))
        assertEquals(listOf(bound.getString("responseId")), active.keys.map { it.value })
        title.text = bound.getString("headline")
        updateAssets()
        awaitShownAndImpression()
        // The SDK's media view fills the slot, the icon lands in its container.
        assertEquals(1, media.childCount)
        assertEquals(1, icon.childCount)
        // Every registered asset leads to the ad; the handle reports one click only.
        assertTrue(title.performClick())
        assertTrue(cta.performClick())
        cta.performClick()
        f.idle()
        assertEquals(bound.getString("responseId"), f.events("onAdClicked").single().getString("id"))
        // The same pool again keeps the ad.
        f.host.setProp(adView, "pool", "feed")
        assertEquals(1, active.size)

        // Hiding the view releases the handle and empties the media slot.
        adView.visibility = View.GONE
        f.idleUntil { active.isEmpty() }
        assertEquals(0, media.childCount)
    }

    @Test fun emptyPoolBindsWhenTheOnDemandLoadLandsThenReleasesWhenRemoved() {
        configure(preload = 0)
        assertEquals(false, f.sync("isReady", "feed"))
        onScreen()
        val bound = awaitBound()
        // With preload 0 the view itself causes the single fetch, and that fetch fills fully.
        assertEquals("full_fill", f.events("onPoolFetched").single().getString("outcome"))
        assertEquals("feed_top", bound.getString("placement"))
        assertEquals(1, active.size)

        // Replacing the content view takes adView out of the window.
        f.activity.setContentView(View(f.activity))
        f.idleUntil { active.isEmpty() }
        // The removed media slot no longer lays out content before each frame.
        val late = View(f.activity)
        media.setContent(late)
        f.activity.window.decorView.viewTreeObserver.dispatchOnPreDraw()
        assertEquals(0, late.width)
    }

    @Test fun googleMediatedAdBindsThroughGmaViewAndPoolChangeReleasesIt() {
        // Makes the native ad come through Google mediation, so binding wraps the content in a GMA
        // NativeAdView at child 0.
        AppLovinStandIn.nativeThroughGoogle = true
        configure(preload = 1)
        f.idleUntil { f.sync("isReady", "feed") == true }
        onScreen()
        val bound = awaitBound()
        updateAssets()
        awaitShownAndImpression()
        val gma = adView.getChildAt(0) as GmaNativeAdView
        assertNotNull(gma.boundAd)
        // GMA fills the registered text views and hosts its MediaView in the slot.
        assertEquals(bound.getString("headline"), title.text.toString())
        assertEquals(bound.getString("body"), body.text.toString())
        assertTrue(media.getChildAt(0) is MediaView)
        cta.performClick()
        cta.performClick()
        f.idle()
        assertEquals("feed_top", f.events("onAdClicked").single().getString("placement"))

        // Switching to another pool releases the bound ad at once, without idling.
        f.host.setProp(adView, "pool", "other")
        assertTrue(active.isEmpty())
        assertEquals(0, media.childCount)
    }

    @Test fun jsChildrenLiveInTheContentView() {
        val h = f.host
        // The host counts the five JS children, while adView itself holds only one child, the
        // content view they live in.
        assertEquals(5, h.childCount(adView))
        assertEquals(1, adView.childCount)
        // Index 2 is cta, in the order setUp added the children.
        assertSame(cta, h.childAt(adView, 2))
        val first = View(f.activity)
        h.addChild(adView, first, 0)
        assertSame(first, h.childAt(adView, 0))
        h.removeChildAt(adView, 0)
        h.removeChild(adView, title)
        assertEquals(4, h.childCount(adView))
        // After adding at 0, removing that view and removing title, body is the first of the four
        // left.
        assertSame(body, h.childAt(adView, 0))
    }
}
