/*
 * Contract for a loaded full-screen ad: AppLovinGraph sets placement and show start, shows it on
 * the main thread, then destroys it.
 */
package expo.modules.applovin.core.ads

import android.app.Activity
import expo.modules.applovin.core.types.AdOutcome

/** A loaded interstitial, app-open or rewarded ad that can be shown once. */
interface FullScreenAdHandle : AdHandle {
    fun setPlacement(placement: String?)
    /** Start of the show in SystemClock.elapsedRealtime() ms, for the request-to-shown timing. */
    fun markShowStart(timestampMs: Long)
    suspend fun show(activity: Activity): AdOutcome<ShowOutcome>
}
