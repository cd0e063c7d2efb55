// Stand-in for the AppLovin MAX SDK (not served by any reachable registry), written from this
// project's callers: interstitial, app open and rewarded ads. Loads and shows answer on the main
// looper; a show plays displayed -> revenue paid -> (rewarded) -> hidden. AppLovinStandIn steers it.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinStandIn

class MaxInterstitialAd(adUnitId: String, activity: Activity) {
    private val core = FullScreenAdCore(adUnitId)
    val isReady: Boolean get() = core.isReady
    fun setListener(listener: MaxAdListener) { core.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { core.revenueListener = listener }
    fun loadAd() = core.load()
    /**
     * The activity is ignored and nothing is drawn, whereas the SDK presents the ad over that
     * activity.
     */
    fun showAd(activity: Activity) = core.show()
    fun destroy() = core.destroy()
}

class MaxAppOpenAd(adUnitId: String, context: Context) {
    private val core = FullScreenAdCore(adUnitId)
    val isReady: Boolean get() = core.isReady
    fun setListener(listener: MaxAdListener) { core.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { core.revenueListener = listener }
    fun loadAd() = core.load()
    fun showAd() = core.show()
    fun destroy() = core.destroy()
}

class MaxRewardedAd private constructor(private val adUnitId: String) {
    private val core = FullScreenAdCore(adUnitId, rewarded = true)
    fun setListener(listener: MaxRewardedAdListener) { core.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { core.revenueListener = listener }
    fun loadAd() = core.load()
    fun showAd(activity: Activity) = core.show()
    fun destroy() {
        core.destroy()
        synchronized(instances) { instances.remove(adUnitId, this) }
    }

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        /** One shared ad per ad unit, until it is destroyed. */
        @JvmStatic
        fun getInstance(adUnitId: String, activity: Activity): MaxRewardedAd =
            synchronized(instances) { instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) } }

        /**
         * Not in the SDK: empties the shared instances, so the next getInstance builds a new ad.
         */
        internal fun reset() = synchronized(instances) { instances.clear() }
    }
}

/** Shared load/show/destroy state of the full-screen formats. */
internal class FullScreenAdCore(private val adUnitId: String, private val rewarded: Boolean = false) {
    @Volatile var listener: MaxAdListener? = null
    @Volatile var revenueListener: MaxAdRevenueListener? = null
    @Volatile private var loaded: MaxAd? = null
    @Volatile private var destroyed = false

    val isReady: Boolean get() = !destroyed && loaded != null

    fun load() {
        val failure = AppLovinStandIn.nextLoadFailure()
        onMain {
            if (failure != null) {
                listener?.onAdLoadFailed(adUnitId, failure)
            } else {
                val ad = AppLovinStandIn.newAd()
                loaded = ad
                listener?.onAdLoaded(ad)
            }
        }
    }

    /**
     * All callbacks are posted at once, with nothing on screen; onAdHidden follows without any
     * dismissal, unlike the SDK, which reports hidden when the user closes the ad.
     */
    fun show() {
        val ad = loaded ?: return
        loaded = null
        val failure = AppLovinStandIn.nextShowFailure()
        if (failure != null) {
            onMain { listener?.onAdDisplayFailed(ad, failure) }
            return
        }
        onMain { listener?.onAdDisplayed(ad) }
        onMain { revenueListener?.onAdRevenuePaid(ad) }
        if (rewarded) {
            val reward = AppLovinStandIn.reward
            onMain { (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, reward) }
        }
        onMain { listener?.onAdHidden(ad) }
    }

    fun destroy() {
        destroyed = true
        loaded = null
    }

    /** Each step is its own main-looper message and is dropped once the ad is destroyed. */
    private fun onMain(step: () -> Unit) = AppLovinStandIn.post { if (!destroyed) step() }
}
