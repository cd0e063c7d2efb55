/*
 * Wraps one loaded MaxAppOpenAd as a full-screen handle that both drives showing and receives the
 * SDK's ad and revenue callbacks. show suspends until onAdHidden or onAdDisplayFailed fires a
 * one-shot listener it installs, or fails at once if the ad is not ready. Callbacks become
 * AdEvents on the shared EventBus, tagged with placement and the first network name seen. Once
 * _isDestroyed is set, every callback returns early, so nothing is emitted after dismissal,
 * failure or destroy. Calling setPlacement and markShowStart before display lets Shown carry the
 * placement and a measured latency.
 */
package expo.modules.applovin.applovin.handles

import android.app.Activity
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.ads.ShowOutcome
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.core.types.Revenue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import expo.modules.applovin.core.types.LoadedAt

/**
 * AppOpen handle for AppLovin MAX.
 */
internal class AppLovinAppOpenHandle(
  private val ad: MaxAppOpenAd,
  override val poolId: PoolId,
  override val loadedAt: LoadedAt,
  override val responseId: ResponseId,
  private val bus: EventBus,
) : FullScreenAdHandle, MaxAdListener, MaxAdRevenueListener {

  /**
   * Lets only the first click on this handle emit Clicked; compareAndSet keeps that true even if
   * callbacks race.
   */
  private val _wasClicked = AtomicBoolean(false)
  /**
   * Set on dismissal, display failure, a not-ready show, or destroy; once true all SDK callbacks
   * are ignored.
   */
  @Volatile private var _isDestroyed = false

  val isDestroyed: Boolean get() = _isDestroyed

  @Volatile private var mediationAdapter: String? = null

  /**
   * Start of the show; 0 means unset, in which case Shown reports a latency of 0.
   */
  @Volatile private var showStartedAtMs: Long = 0L
  @Volatile private var placement: String? = null

  /**
   * Capture the mediation network name from the SDK callback's `MaxAd` once a
   * non-blank value is available.
   */
  private fun captureMediationAdapter(ad: MaxAd) {
    // Keeps the first non-blank name; a null or blank name leaves the field null so a later
    // callback can try again, and an exception while reading it also yields null.
    if (mediationAdapter != null) return
    mediationAdapter = runCatching { ad.networkName?.takeIf { it.isNotBlank() } }.getOrNull()
  }
  @Volatile private var onDismissListener: (() -> Unit)? = null
  @Volatile private var onFailListener: ((AdError.Show) -> Unit)? = null

  override fun setPlacement(placement: String?) {
    this.placement = placement
  }

  override fun markShowStart(timestampMs: Long) {
    showStartedAtMs = timestampMs
  }

  /**
   * Each listener clears both listeners before resuming, so only the first of dismiss or fail
   * completes the call, and the isActive check skips resuming a cancelled continuation.
   */
  override suspend fun show(activity: Activity): AdOutcome<ShowOutcome> =
    suspendCancellableCoroutine { cont ->
      onDismissListener = {
        onDismissListener = null
        onFailListener = null
        if (cont.isActive) cont.resume(AdOutcome.Ok(ShowOutcome.Dismissed))
      }
      onFailListener = { err ->
        onDismissListener = null
        onFailListener = null
        if (cont.isActive) cont.resume(AdOutcome.Err(err))
      }
      if (ad.isReady) {
        ad.showAd()
      } else {
        // Marking destroyed first makes later SDK callbacks no-ops; the fail listener then resumes
        // show with an Internal error carrying native code -1.
        _isDestroyed = true
        onFailListener?.invoke(
          AdError.Show.Internal(
            message = "app open ad not ready at show()",
            domain = "com.applovin.sdk",
            nativeCode = -1,
          ),
        )
      }
    }

  override fun destroy() {
    _isDestroyed = true
    runCatching { ad.destroy() }
  }

  override fun onAdLoaded(ad: MaxAd) {}
  override fun onAdLoadFailed(adUnitId: String, error: MaxError) {}

  override fun onAdDisplayed(ad: MaxAd) {
    if (_isDestroyed) return
    captureMediationAdapter(ad)
    // The start stamp is subtracted from elapsedRealtime, so it must come from that clock; e.g. a
    // start of 10000 and a display at 10350 give 350 ms.
    val measured = if (showStartedAtMs > 0L) {
      SystemClock.elapsedRealtime() - showStartedAtMs
    } else 0L
    // Both Shown and Impression come from the display callback, in that order.
    bus.emit(AdEvent.Shown(poolId, responseId, measured, placement = placement, mediationAdapter = mediationAdapter))
    bus.emit(AdEvent.Impression(poolId, responseId, placement = placement, mediationAdapter = mediationAdapter))
  }

  override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    if (_isDestroyed) return
    captureMediationAdapter(ad)
    val err = AppLovinErrorMapper.mapShow(error)
    // Set before the listener runs, so a later hidden callback is dropped and no Dismissed follows
    // a failure.
    _isDestroyed = true
    onFailListener?.invoke(err)
  }

  override fun onAdClicked(ad: MaxAd) {
    if (_isDestroyed) return
    if (!_wasClicked.compareAndSet(false, true)) return
    captureMediationAdapter(ad)
    bus.emit(AdEvent.Clicked(poolId, responseId, placement = placement, mediationAdapter = mediationAdapter))
  }

  override fun onAdHidden(ad: MaxAd) {
    if (_isDestroyed) return
    captureMediationAdapter(ad)
    // Dismissed reaches the bus before the flag is set and show is resumed.
    bus.emit(AdEvent.Dismissed(poolId, responseId, placement = placement, mediationAdapter = mediationAdapter))
    _isDestroyed = true
    onDismissListener?.invoke()
  }

  override fun onAdRevenuePaid(ad: MaxAd) {
    if (_isDestroyed) return
    captureMediationAdapter(ad)
    // Revenue is reported as ad.revenue in USD with precision marked UNKNOWN.
    bus.emit(
      AdEvent.Revenue(
        poolId,
        responseId,
        Revenue(ad.revenue, "USD", Revenue.Precision.UNKNOWN),
        placement = placement,
        mediationAdapter = mediationAdapter,
      ),
    )
  }
}
