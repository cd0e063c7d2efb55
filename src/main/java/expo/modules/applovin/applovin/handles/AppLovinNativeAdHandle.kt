package expo.modules.applovin.applovin.handles

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import expo.modules.applovin.LeakLog
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.ads.NativeAssetBinding
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.LoadedAt
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Wraps an AppLovin `MaxAd` that originated from a `MaxNativeAdLoader`.
 *
 * Call [destroy] to release AppLovin's loader state for this ad.
 */
internal class AppLovinNativeAdHandle(
    internal val maxAd: MaxAd,
    /** The loader this ad came from. Kept so the ad can be destroyed on teardown. */
    internal val loaderRef: MaxNativeAdLoader,
    override val poolId: PoolId,
    override val loadedAt: LoadedAt,
    override val responseId: ResponseId,
    /** Bus that click events are emitted on. */
    private val bus: EventBus,
    /** Optional callback fired from [destroy] *after* the loader's own cleanup. */
    private val onDestroyCallback: ((MaxAd) -> Unit)? = null,
) : NativeAdHandle {

    /** One-shot impression flag, latched by [markImpression]. */
    @Volatile
    override var hadImpression: Boolean = false
        private set

    @Volatile
    private var _placement: String? = null

    /**
     * Can be reassigned at any time. emitClick reads the value current at click time, not at load
     * time.
     */
    override var placement: String?
        get() = _placement
        set(value) { _placement = value }

    /**
     * Only ever sets true. Nothing in this class clears it.
     */
    internal fun markImpression() {
        hadImpression = true
    }

    /**
     * Winning ad network name from `MaxAd.getNetworkName()`, read once at construction.
     * `null` when the SDK didn't report one or reported a blank name.
     */
    internal val mediationAdapter: String? = runCatching { maxAd.networkName }
        .getOrNull()
        ?.ifBlank { null }

    /**
     * Media aspect ratio reported by AppLovin, rounded to two decimals. `null` unless positive.
     * Read once at construction.
     */
    internal val mediaAspectRatio: Double? = runCatching { maxAd.nativeAd?.mediaContentAspectRatio }
        .getOrNull()
        ?.toDouble()
        ?.takeIf { it > 0.0 }
        ?.let { Math.round(it * 100.0) / 100.0 }

    /**
     * Creative's star rating, or `null` when AppLovin doesn't surface one for this ad.
     */
    internal val starRating: Double? = runCatching { maxAd.nativeAd?.starRating }
        .getOrNull()

    /** Latches the first click so `AdEvent.Clicked` fires at most once. */
    internal val _wasClicked = AtomicBoolean(false)

    @Volatile
    private var _isDestroyed: Boolean = false

    override fun bindTo(binding: NativeAssetBinding) {
        // Nothing to wire at this layer.
    }

    /**
     * Reads the flag that destroy() sets before releasing anything, so it is already true while
     * loader cleanup is still running.
     */
    fun isDestroyed(): Boolean = _isDestroyed

    /**
     * Emits `AdEvent.Clicked` at most once across the handle's lifetime, and never after
     * [destroy]. The destroyed-check runs before the CAS so a click after `destroy()` doesn't
     * latch `_wasClicked`.
     *
     * Returns `true` iff this call emitted; `false` means "destroyed" or "already clicked".
     */
    internal fun emitClick(): Boolean {
        if (_isDestroyed) return false
        if (!_wasClicked.compareAndSet(false, true)) return false
        bus.emit(
            AdEvent.Clicked(
                pool = poolId,
                responseId = responseId,
                placement = placement,
                aspectRatio = mediaAspectRatio,
                hasVideo = null,
                mediationAdapter = mediationAdapter,
            ),
        )
        Log.i(TAG, "emitClick: EMIT Clicked responseId=$responseId network=$mediationAdapter")
        return true
    }

    override fun destroy() {
        // A repeated destroy() returns here, so the loader release, the callback and the LIVE
        // decrement happen once per handle.
        if (_isDestroyed) return
        _isDestroyed = true
        // Each release runs under its own runCatching so an exception from `loaderRef.destroy`
        // doesn't skip the `onDestroyCallback`.
        runCatching { loaderRef.destroy(maxAd) }
            .onFailure { Log.w(TAG, "destroy: loader.destroy(maxAd) failed", it) }
        runCatching { onDestroyCallback?.invoke(maxAd) }
            .onFailure { Log.w(TAG, "destroy: onDestroyCallback failed", it) }
        // Runs even when either release above threw, because both failures are caught and logged.
        LIVE.decrementAndGet()
        LeakLog.recordHandleDestroyed("AppLovinNativeAdHandle[responseId=$responseId]")
    }

    companion object {
        private const val TAG: String = "ExpoAdmob.AppLovinNH"
        /** Count of live handles: incremented on construction, decremented on `destroy()`. */
        private val LIVE: AtomicInteger = AtomicInteger(0)
    }

    /**
     * Declared after the property initializers, so the counter is bumped only once construction
     * reaches this point. destroy() is the matching decrement.
     */
    init {
        LIVE.incrementAndGet()
        LeakLog.recordHandleCreated("AppLovinNativeAdHandle[responseId=$responseId]")
    }
}
