/*
 * Adapts one loaded MaxInterstitialAd to the FullScreenAdHandle contract while also serving as its
 * SDK ad and revenue listener. show installs a pair of one-shot listeners and suspends; onAdHidden
 * resumes it with Dismissed and onAdDisplayFailed with a mapped error, while a not-ready ad fails
 * immediately. Display, click, hide and revenue callbacks are forwarded as AdEvents to the
 * EventBus along with placement and the captured network name. The _isDestroyed flag ends the
 * handle's life: after it is set by hide, display failure, a not-ready show or destroy, all
 * callbacks are ignored.
 */
package expo.modules.applovin.applovin.handles

import android.app.Activity
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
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
 * Interstitial handle for AppLovin MAX. Uses volatile fields plus an AtomicBoolean
 * so the click event fires only once.
 */
internal class AppLovinInterstitialHandle(
  private val ad: MaxInterstitialAd,
  override val poolId: PoolId,
  override val loadedAt: LoadedAt,
  override val responseId: ResponseId,
  private val bus: EventBus,
) : FullScreenAdHandle, MaxAdListener, MaxAdRevenueListener {

  /**
   * compareAndSet lets only one click through, so repeated or concurrent click callbacks produce a
   * single Clicked event.
   */
  private val _wasClicked = AtomicBoolean(false)
  /**
   * Once true, every SDK callback returns without emitting or resuming anything.
   */
  @Volatile private var _isDestroyed = false

  val isDestroyed: Boolean get() = _isDestroyed

  @Volatile private var mediationAdapter: String? = null

  /**
   * Capture the mediation network name from the SDK callback's `MaxAd`. The first
   * non-blank value seen at displayed/clicked/revenue/hidden is kept.
   */
  private fun captureMediationAdapter(ad: MaxAd) {
    // A null or blank network name is not stored, so the next callback retries; failures reading
    // it from the SDK are swallowed as null.
    if (mediationAdapter != null) return
    mediationAdapter = runCatching { ad.networkName?.takeIf { it.isNotBlank() } }.getOrNull()
  }

  /**
   * Stays 0 unless markShowStart is called, which makes Shown report a latency of 0.
   */
  @Volatile private var showStartedAtMs: Long = 0L
  @Volatile private var placement: String? = null
  @Volatile private var onDismissListener: (() -> Unit)? = null
  @Volatile private var onFailListener: ((AdError.Show) -> Unit)? = null

  override fun setPlacement(placement: String?) {
    this.placement = placement
  }

  override fun markShowStart(timestampMs: Long) {
    showStartedAtMs = timestampMs
  }

  /**
   * Both listeners null themselves out on first use, so dismiss and fail cannot both resume;
   * isActive guards against a continuation already cancelled by the caller.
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
        // Unlike the app open handle, the caller's activity is passed to the SDK.
        ad.showAd(activity)
      } else {
        // The handle is retired before failing so stray SDK callbacks are ignored; show returns an
        // Internal error with native code -1.
        _isDestroyed = true
        onFailListener?.invoke(
          AdError.Show.Internal(
            message = "interstitial not ready at show()",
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
    // Measured against elapsedRealtime: a start of 5000 and a display at 5200 give a 200 ms
    // latency.
    val measured = if (showStartedAtMs > 0L) {
      SystemClock.elapsedRealtime() - showStartedAtMs
    } else 0L
    bus.emit(AdEvent.Shown(poolId, responseId, measured, placement = placement, mediationAdapter = mediationAdapter))
    bus.emit(AdEvent.Impression(poolId, responseId, placement = placement, mediationAdapter = mediationAdapter))
  }

  override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
    if (_isDestroyed) return
    captureMediationAdapter(ad)
    val err = AppLovinErrorMapper.mapShow(error)
    // Flag is set after mapping but before the listener, so no later Dismissed can follow this
    // failure.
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
    // The event is emitted first, then the handle is retired and show resumes with Dismissed.
    bus.emit(AdEvent.Dismissed(poolId, responseId, placement = placement, mediationAdapter = mediationAdapter))
    _isDestroyed = true
    onDismissListener?.invoke()
  }

  override fun onAdRevenuePaid(ad: MaxAd) {
    if (_isDestroyed) return
    captureMediationAdapter(ad)
    // ad.revenue is forwarded as USD with UNKNOWN precision.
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
