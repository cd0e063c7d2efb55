// The AppLovin MAX stand-in's control, not SDK API: lets a test or the example make loads or shows
// fail, set the reward, and have native ads come mediated through Google. Also the stand-in's
// shared helpers (main-looper posting, fresh ads).
package com.applovin.sdk

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapters.GoogleMediationAdapter
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAd
import com.google.android.gms.ads.nativead.NativeAd
import java.util.concurrent.atomic.AtomicInteger

object AppLovinStandIn {
    private val loadFailures = ArrayDeque<MaxError>()
    private val showFailures = ArrayDeque<MaxError>()
    private val serial = AtomicInteger()

    @Volatile internal var reward: MaxReward = MaxReward(DEFAULT_REWARD_LABEL, DEFAULT_REWARD_AMOUNT)
        private set

    /** When true, native ads load as Google-mediated ads carrying a GMA native ad. */
    @Volatile var nativeThroughGoogle: Boolean = false

    /** The next [count] loads (any format) fail with [code], e.g. -1 no fill, -3 network. */
    @Synchronized
    fun failNextLoads(count: Int, code: Int, message: String? = null) =
        repeat(count) { loadFailures.addLast(MaxError(code, message)) }

    /** The next [count] full-screen shows fail to display with [code]. */
    @Synchronized
    fun failNextShows(count: Int, code: Int) =
        repeat(count) { showFailures.addLast(MaxError(code, null)) }

    fun setReward(label: String, amount: Int) {
        reward = MaxReward(label, amount)
    }

    /** Back to defaults, with a fresh, uninitialized SDK and no shared rewarded ads. */
    @Synchronized
    fun reset() {
        loadFailures.clear()
        showFailures.clear()
        reward = MaxReward(DEFAULT_REWARD_LABEL, DEFAULT_REWARD_AMOUNT)
        nativeThroughGoogle = false
        AppLovinSdk.instance = null
        MaxRewardedAd.reset()
    }

    @Synchronized internal fun nextLoadFailure(): MaxError? = loadFailures.removeFirstOrNull()

    @Synchronized internal fun nextShowFailure(): MaxError? = showFailures.removeFirstOrNull()

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal fun newAd(): MaxAd = MaxAd("AppLovin", REVENUE, null)

    /** A fresh native ad; its texts carry a serial number. */
    internal fun newNativeAd(context: Context, viaGoogle: Boolean, onClicked: () -> Unit, onImpression: () -> Unit): MaxAd {
        val n = serial.incrementAndGet()
        val title = "Stand-in ad $n"
        val body = "Body of stand-in ad $n"
        val callToAction = "Open"
        val advertiser = "Stand-in advertiser"
        val icon = ColorDrawable(0xFF3366CC.toInt())
        val adapter = if (viaGoogle) {
            GoogleMediationAdapter(NativeAd(title, body, callToAction, advertiser, NativeAd.Image(icon, null)), onClicked, onImpression)
        } else null
        val nativeAd = MaxNativeAd(
            title, body, callToAction, advertiser, MaxNativeAd.Image(icon, null),
            View(context), 16f / 9f, 4.5, adapter,
        )
        // Network name and revenue are fixed here, while the MAX SDK reports the network that
        // actually filled the ad and that ad's own revenue.
        return MaxAd(if (viaGoogle) "Google" else "AppLovin", REVENUE, nativeAd)
    }

    private const val DEFAULT_REWARD_LABEL = "coins"
    private const val DEFAULT_REWARD_AMOUNT = 10
    private const val REVENUE = 0.002
}
