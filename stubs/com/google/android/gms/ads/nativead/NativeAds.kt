// Stand-in for the Google Mobile Ads native ad views (not served by any reachable registry),
// written from this project's callers: NativeAdView holds the asset views it is given; setNativeAd
// fills text asset views, routes clicks on asset views to the ad, and reports the ad's impression
// once the view is attached and shown. The ad hands both on to whoever loaded it.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView

class NativeAd internal constructor(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val advertiser: String?,
    val icon: Image?,
) {
    class Image internal constructor(val drawable: Drawable?, val uri: Uri?)

    internal var onClicked: () -> Unit = {}
    internal var onImpression: () -> Unit = {}
}

class MediaView(context: Context) : FrameLayout(context)

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null
    var bodyView: View? = null
    var advertiserView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null

    /** The ad last bound with [setNativeAd]. */
    var boundAd: NativeAd? = null
        private set
    private var watch: ImpressionWatch? = null

    fun setNativeAd(ad: NativeAd) {
        boundAd = ad
        // Fills the text asset views itself, which the GMA NativeAdView does not do: there the app
        // sets each asset view's text before calling setNativeAd.
        fill(headlineView, ad.headline)
        fill(bodyView, ad.body)
        fill(advertiserView, ad.advertiser)
        fill(callToActionView, ad.callToAction)
        listOfNotNull(headlineView, bodyView, advertiserView, callToActionView, iconView, mediaView)
            .forEach { it.setOnClickListener { ad.onClicked() } }
        watch?.stop()
        watch = ImpressionWatch(this) { ad.onImpression() }.start()
    }

    private fun fill(view: View?, text: String?) {
        if (view is TextView && text != null) view.text = text
    }
}

/**
 * Calls [onShown] once, the first time [view] is attached, shown and not empty (checked at start,
 * on pre-draw and on scroll-changed). Also used by the MAX stand-in.
 */
internal class ImpressionWatch(private val view: View, private val onShown: () -> Unit) :
    ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnScrollChangedListener {
    private var done = false

    fun start(): ImpressionWatch {
        view.viewTreeObserver.addOnPreDrawListener(this)
        view.viewTreeObserver.addOnScrollChangedListener(this)
        check()
        return this
    }

    fun stop() {
        done = true
        val vto = view.viewTreeObserver
        if (vto.isAlive) {
            vto.removeOnPreDrawListener(this)
            vto.removeOnScrollChangedListener(this)
        }
    }

    private fun check() {
        if (done || !view.isAttachedToWindow || !view.isShown || view.width == 0 || view.height == 0) return
        stop()
        onShown()
    }

    override fun onPreDraw(): Boolean {
        check()
        return true
    }

    override fun onScrollChanged() = check()
}
