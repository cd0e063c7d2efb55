// Stand-in for the AppLovin MAX SDK (not served by any reachable registry), written from this
// project's callers: native ads and their loader. a(...) registers an ad's clickable views (a click
// reaches onNativeAdClicked) and container; b(ad) then tracks the container: once it is attached
// and shown, revenue is paid through the revenue listener. Callbacks come on the main looper.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.adapters.GoogleMediationAdapter
import com.applovin.sdk.AppLovinStandIn
import com.google.android.gms.ads.nativead.ImpressionWatch
import java.util.Collections
import java.util.IdentityHashMap

class MaxNativeAd internal constructor(
    val title: String?,
    val body: String?,
    val callToAction: String?,
    val advertiser: String?,
    val icon: Image?,
    val mediaView: View?,
    val mediaContentAspectRatio: Float,
    val starRating: Double?,
    /** Set when the ad came through Google mediation; holds the GMA native ad. */
    @Suppress("unused") private val mediationAdapter: GoogleMediationAdapter?,
) {
    class Image internal constructor(val drawable: Drawable?, val uri: Uri?)
}

/**
 * An empty FrameLayout here, without the SDK view's binder constructor and asset views.
 */
class MaxNativeAdView(context: Context) : FrameLayout(context)

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {}
    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
    open fun onNativeAdClicked(ad: MaxAd) {}
}

class MaxNativeAdLoader(private val adUnitId: String, private val context: Context) {
    @Volatile private var nativeAdListener: MaxNativeAdListener? = null
    @Volatile private var revenueListener: MaxAdRevenueListener? = null
    @Volatile private var destroyed = false
    private val live: MutableSet<MaxAd> = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap()))
    // Main thread only.
    private val paid: MutableSet<MaxAd> = Collections.newSetFromMap(IdentityHashMap())
    private val containers = IdentityHashMap<MaxAd, ViewGroup>()
    private val watches = IdentityHashMap<MaxAd, ImpressionWatch>()

    fun setNativeAdListener(listener: MaxNativeAdListener) { nativeAdListener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { revenueListener = listener }

    fun loadAd() {
        val failure = AppLovinStandIn.nextLoadFailure()
        val viaGoogle = AppLovinStandIn.nativeThroughGoogle
        AppLovinStandIn.post {
            if (destroyed) return@post
            if (failure != null) {
                nativeAdListener?.onNativeAdLoadFailed(adUnitId, failure)
                return@post
            }
            lateinit var ad: MaxAd
            ad = AppLovinStandIn.newNativeAd(context, viaGoogle, { clicked(ad) }, { impression(ad) })
            live.add(ad)
            // The view argument is always null here; the SDK passes the view it rendered when
            // loadAd was given one.
            nativeAdListener?.onNativeAdLoaded(null, ad)
        }
    }

    fun destroy(ad: MaxAd) {
        live.remove(ad)
        AppLovinStandIn.post {
            containers.remove(ad)
            watches.remove(ad)?.stop()
        }
    }

    fun destroy() {
        destroyed = true
        live.clear()
        AppLovinStandIn.post {
            containers.clear()
            watches.values.forEach { it.stop() }
            watches.clear()
        }
    }

    /** Registers the ad's clickable views and its container (reached by reflection). */
    @Suppress("unused")
    private fun a(clickableViews: List<View>, container: ViewGroup, ad: MaxAd) {
        containers[ad] = container
        clickableViews.forEach { it.setOnClickListener { clicked(ad) } }
    }

    /** Starts impression tracking on the container registered by [a] (reached by reflection). */
    @Suppress("unused")
    private fun b(ad: MaxAd) {
        val container = containers[ad] ?: return
        watches.remove(ad)?.stop()
        watches[ad] = ImpressionWatch(container) { impression(ad) }.start()
    }

    private fun isLive(ad: MaxAd) = !destroyed && live.contains(ad)

    private fun clicked(ad: MaxAd) {
        if (isLive(ad)) nativeAdListener?.onNativeAdClicked(ad)
    }

    /** Pays revenue once per ad. */
    private fun impression(ad: MaxAd) {
        if (isLive(ad) && paid.add(ad)) AppLovinStandIn.post { if (isLive(ad)) revenueListener?.onAdRevenuePaid(ad) }
    }
}
