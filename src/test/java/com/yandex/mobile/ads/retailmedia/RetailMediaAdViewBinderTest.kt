/*
 * Builds RetailMediaAdViewBinder instances under Robolectric and checks that each typed getter
 * returns the view its builder setter stored, or null when the entry is null or holds a view of
 * another type. Views are kept by asset name in the map that getAssetViews returns, so
 * getTitleView and getAssetView("title") read the same entry. CustomAssetView is checked as a
 * value type whose equality and hash cover name, view and listener together.
 */
package com.yandex.mobile.ads.retailmedia

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.Rating
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RetailMediaAdViewBinderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adView = FrameLayout(context)

    /**
     * A plain View that implements Rating, so it can be passed to setRatingView.
     */
    private class RatingView(context: Context) : View(context), Rating

    /**
     * A listener with no overrides; the single object lets two CustomAssetViews share the same
     * listener in the equality checks.
     */
    private object Listener : OnCustomAssetClickListener

    @Test
    fun typedGettersGiveTheViewsSet() {
        val title = TextView(context)
        val icon = ImageView(context)
        val rating = RatingView(context)
        val binder = RetailMediaAdViewBinder.Builder(adView)
            .setTitleView(title).setIconView(icon).setRatingView(rating).build()

        assertSame(adView, binder.nativeAdView)
        assertSame(title, binder.getTitleView())
        assertSame(icon, binder.getIconView())
        assertSame(rating, binder.getRatingView())
        assertSame(title, binder.getAssetView("title"))
        assertNull(binder.getBodyView())
        assertTrue(binder.customAssets.isEmpty())
    }

    @Test
    fun wrongTypeOrNullGivesNull() {
        // setAgeView(null) stores the age key with a null value, so containsKey is true while
        // getAgeView still gives null.
        val binder = RetailMediaAdViewBinder.Builder(adView).setAgeView(null).build()
        assertTrue(binder.getAssetViews().containsKey("age"))
        assertNull(binder.getAgeView())

        // The setters are typed, so a view of another type only gets in through the map.
        @Suppress("UNCHECKED_CAST")
        (binder.getAssetViews() as MutableMap<String, View?>)["title"] = ImageView(context)
        assertNull(binder.getTitleView())
    }

    @Test
    fun mediaViewThroughBothGetters() {
        val media = MediaView(context)
        // A MediaView set once comes back from both getMediaView and getMediaViewAsset, so the two
        // getters read the same entry.
        val binder = RetailMediaAdViewBinder.Builder(adView).setMediaView(media).build()
        assertSame(media, binder.getMediaView())
        assertSame(media, binder.getMediaViewAsset())
    }

    @Test
    fun customAssetsAreKept() {
        val assets = listOf(CustomAssetView("badge", TextView(context), Listener))
        val binder = RetailMediaAdViewBinder.Builder(adView).setCustomAssetViews(assets).build()
        assertEquals(assets, binder.customAssets)
    }

    @Test
    fun customAssetViewEquality() {
        val view = TextView(context)
        val asset = CustomAssetView("badge", view, Listener)
        val same = CustomAssetView("badge", view, Listener)
        assertEquals(asset, same)
        assertEquals(asset.hashCode(), same.hashCode())

        assertNotEquals(asset, CustomAssetView("other", view, Listener))
        assertNotEquals(asset, CustomAssetView("badge", TextView(context), Listener))
        // An anonymous listener is a different instance from Listener, so equality fails even
        // though neither one overrides anything.
        assertNotEquals(asset, CustomAssetView("badge", view, object : OnCustomAssetClickListener {}))
        assertNotEquals(asset, "badge")
    }
}
