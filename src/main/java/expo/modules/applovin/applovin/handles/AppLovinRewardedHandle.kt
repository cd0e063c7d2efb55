package expo.modules.applovin.applovin.handles

import android.app.Activity
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.ads.ShowOutcome
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.LoadedAt
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.core.types.Revenue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * One-shot rewarded ad handle. The show flow reports exactly one `ShowOutcome.Rewarded` on
 * user-reward OR `ShowOutcome.Dismissed` on a no-reward dismiss. Display errors resume the
 * show coroutine with `AdOutcome.Err(AdError.Show)`.
 *
 * `onAdHidden` and `onAdDisplayFailed` set `isDestroyed = true`; all event callbacks check it
 * before emitting.
 *
 * `onAdLoaded` / `onAdLoadFailed` do nothing beyond caching the network name.
 */
internal class AppLovinRewardedHandle(
    private val ad: MaxRewardedAd,
    override val poolId: PoolId,
    override val loadedAt: LoadedAt,
    override val responseId: ResponseId,
    private val bus: EventBus,
    /** Told once the ad is destroyed, so the next load of its ad unit may take the shared ad. */
    private val onDestroyed: () -> Unit = {},
) : FullScreenAdHandle, MaxRewardedAdListener, MaxAdRevenueListener {

    @Volatile private var isDestroyed: Boolean = false

    // Placement tag attached to emitted events.
    @Volatile private var placement: String? = null
    @Volatile private var showStartedAtMs: Long = 0L

    // Network name cached from the first callback that reports one; stays `null` when none does.
    @Volatile private var mediationAdapter: String? = null
    /**
     * Keeps the first non-blank name. Later callbacks never overwrite it.
     */
    private fun rememberMediation(maxAd: MaxAd) {
        if (mediationAdapter == null) {
            mediationAdapter = runCatching { maxAd.networkName }.getOrNull()?.ifBlank { null }
        }
    }

    /** Latches the first click so `AdEvent.Clicked` fires at most once. */
    private val _wasClicked = AtomicBoolean(false)

    @Volatile private var onDismissListener: (() -> Unit)? = null
    @Volatile private var onFailListener: ((AdError.Show) -> Unit)? = null
    @Volatile private var pendingReward: ShowOutcome.Rewarded? = null

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    /**
     * Registers this handle for show and revenue callbacks at construction, before show() can be
     * called.
     */
    init {
        ad.setListener(this)
        ad.setRevenueListener(this)
    }

    override fun markShowStart(timestampMs: Long) {
        showStartedAtMs = timestampMs
    }

    override suspend fun show(activity: Activity): AdOutcome<ShowOutcome> = suspendCancellableCoroutine { cont ->
        // Registers the listeners and calls ad.showAd; onAdHidden resumes cont with Rewarded if
        // a reward was granted, else Dismissed. A display failure resumes with Err.
        onDismissListener = {
            onDismissListener = null
            onFailListener = null
            if (cont.isActive) {
                // Read and cleared together so a reward is reported by one show only.
                val reward = pendingReward
                pendingReward = null
                cont.resume(
                    if (reward != null) AdOutcome.Ok(reward) else AdOutcome.Ok(ShowOutcome.Dismissed),
                )
            }
        }
        // Whichever listener fires first clears both, so the continuation is resumed by one path
        // only. The isActive check also skips a cancelled show.
        onFailListener = { err ->
            onDismissListener = null
            onFailListener = null
            if (cont.isActive) cont.resume(AdOutcome.Err(err))
        }
        // Listeners are assigned before showAd, so a callback fired during that call still finds
        // them.
        ad.showAd(activity)
    }

    override fun destroy() {
        // The flag is set first, so any callback arriving after this point emits nothing. A
        // failing ad.destroy() is swallowed.
        isDestroyed = true
        runCatching { ad.destroy() }
        onDestroyed()
    }

    fun isDestroyed(): Boolean = isDestroyed

    // ---- MaxRewardedAdListener ----
    override fun onAdLoaded(ad: MaxAd) {
        if (isDestroyed) return
        rememberMediation(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // no-op
    }

    override fun onAdDisplayed(ad: MaxAd) {
        if (isDestroyed) return
        rememberMediation(ad)
        // Zero when markShowStart was never called. The start stamp must come from
        // SystemClock.elapsedRealtime for the difference to mean anything: a start of 10000 and a
        // display at 12500 give 2500 ms.
        val showDuration = if (showStartedAtMs > 0L) SystemClock.elapsedRealtime() - showStartedAtMs else 0L
        bus.emit(
            AdEvent.Shown(
                pool = poolId,
                responseId = responseId,
                requestToShownMs = showDuration,
                placement = placement,
                mediationAdapter = mediationAdapter,
            ),
        )
    }

    override fun onAdHidden(ad: MaxAd) {
        if (isDestroyed) return
        rememberMediation(ad)
        bus.emit(
            AdEvent.Dismissed(
                pool = poolId,
                responseId = responseId,
                placement = placement,
                mediationAdapter = mediationAdapter,
            ),
        )
        // Latched here so later callbacks for this ad, such as a late reward or click, emit
        // nothing.
        isDestroyed = true
        // Invoked after Dismissed is emitted and isDestroyed is set. A reward stashed by
        // onUserRewarded before this point becomes the Rewarded outcome. A reward arriving later
        // is dropped by its guard.
        onDismissListener?.invoke()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        if (isDestroyed) return
        rememberMediation(ad)
        val mapped = AppLovinErrorMapper.mapShow(error)
        // Latched before invoking the listener, so a later onAdHidden for the same ad emits no
        // Dismissed.
        isDestroyed = true
        onFailListener?.invoke(mapped)
    }

    override fun onAdClicked(ad: MaxAd) {
        if (isDestroyed) return
        rememberMediation(ad)
        // Single-fire click gate.
        if (_wasClicked.compareAndSet(false, true)) {
            bus.emit(
                AdEvent.Clicked(
                    pool = poolId,
                    responseId = responseId,
                    placement = placement,
                    mediationAdapter = mediationAdapter,
                ),
            )
        }
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        if (isDestroyed) return
        rememberMediation(ad)
        // Stash the reward; show() resumes with the Rewarded outcome once the ad is hidden.
        pendingReward = ShowOutcome.Rewarded(reward.label ?: "", reward.amount)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        // AppLovin revenue paid event → Revenue in "USD" with unknown precision.
        if (isDestroyed) return
        rememberMediation(ad)
        // The amount is passed through as ad.revenue reports it. Only the currency and precision
        // are fixed here.
        val revenueValue = Revenue(value = ad.revenue, currency = "USD", precision = Revenue.Precision.UNKNOWN)
        bus.emit(
            AdEvent.Revenue(
                pool = poolId,
                responseId = responseId,
                revenue = revenueValue,
                placement = placement,
                mediationAdapter = mediationAdapter,
            ),
        )
    }
}
