// Stand-in for the AppLovin MAX SDK (not served by any reachable registry), written from this
// project's callers: the ad, error and reward values and the listener interfaces.
package com.applovin.mediation

import com.applovin.mediation.nativeAds.MaxNativeAd

/** One loaded ad; compared by identity. */
class MaxAd internal constructor(
    val networkName: String?,
    val revenue: Double,
    val nativeAd: MaxNativeAd?,
)

/**
 * A concrete class here; in the SDK, MaxError is an interface.
 */
class MaxError internal constructor(val code: Int, val message: String?)

class MaxReward internal constructor(val label: String?, val amount: Int)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
