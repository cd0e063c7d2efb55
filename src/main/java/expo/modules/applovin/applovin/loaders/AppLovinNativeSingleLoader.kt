/*
 * Wraps one MAX native ad load into a suspending call that yields a NativeAdHandle, and keeps
 * routing the loader's later click and revenue callbacks to the right handle. The success callback
 * builds a handle per loaded ad, stores it in activeHandles under that MaxAd, then resumes the
 * caller. Click and revenue callbacks look the ad up in that map, so an ad missing from it gets no
 * click and no events. Failure and cancellation destroy the loader, and each paid revenue callback
 * for a live handle emits an Impression and then a Revenue event on the bus.
 */
package expo.modules.applovin.applovin.loaders

import android.app.Activity
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import expo.modules.applovin.applovin.bridge.PathACompatibility
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle
import expo.modules.applovin.core.ads.NativeAdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.core.types.Revenue
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Loader для нативного рекламного юнита AppLovin MAX.
 *
 * - [load] создаёт `MaxNativeAdLoader`, регистрирует per-instance listener'ы,
 *   звонит `loadAd()` и возвращает [NativeAdHandle] на success через
 *   suspendCancellableCoroutine.
 * - Listener индексирует локально активные хэндлы по MaxAd, чтобы revenue
 *   listener испускал `Impression`/`Revenue` event'ы со связанным [ResponseId].
 */
public class AppLovinNativeSingleLoader(
    private val activity: Activity,
    private val adUnitId: String,
    private val poolId: PoolId,
    private val clock: Clock,
    private val bus: EventBus,
) : SingleLoader<NativeAdHandle> {

    /**
     * Keyed by object identity rather than equals, so each MaxAd instance maps to the handle made
     * for it; the synchronized wrapper makes each get and put atomic.
     */
    internal val activeHandles: MutableMap<MaxAd, AppLovinNativeAdHandle> =
        Collections.synchronizedMap(IdentityHashMap())

    /**
     * Listeners are attached and the cancellation hook installed before loadAd, so no callback for
     * this load can arrive unhandled.
     */
    override suspend fun load(): NativeAdHandle = suspendCancellableCoroutine { cont ->
        val loader = MaxNativeAdLoader(adUnitId, activity)
        PathACompatibility.verify(loader)
        attachListeners(loader, cont)
        // Cancellation destroys the whole native loader, not a single ad.
        cont.invokeOnCancellation {
            runCatching { loader.destroy() }
        }
        loader.loadAd()
    }

    private fun attachListeners(
        loader: MaxNativeAdLoader,
        cont: CancellableContinuation<NativeAdHandle>,
    ) {
        loader.setNativeAdListener(
            object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // A late success for a caller that is gone destroys only that ad through the
                    // loader, leaving the loader itself alive.
                    if (!cont.isActive) {
                        runCatching { loader.destroy(ad) }
                        return
                    }
                    val handle = AppLovinNativeAdHandle(
                        ad,
                        loader,
                        poolId,
                        clock.now(),
                        ResponseId(UUID.randomUUID().toString()),
                        bus,
                    )
                    // Stored before resuming, so click and revenue callbacks that follow the load
                    // can already find the handle.
                    activeHandles[ad] = handle
                    // A caller cancelled before it runs again never gets the handle, so it is destroyed.
                    cont.resume(handle) { _, h, _ -> h.destroy() }
                }

                // A click reaches the handle of that ad, which emits Clicked at most once.
                override fun onNativeAdClicked(ad: MaxAd) {
                    activeHandles[ad]?.emitClick()
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    // A failure destroys the whole loader, then reports the mapped error only if
                    // the coroutine is still waiting.
                    runCatching { loader.destroy() }
                    if (cont.isActive) {
                        val mapped = AppLovinErrorMapper.mapLoad(error)
                        cont.resumeWithException(
                            AdLoadException(mapped.nativeCode, mapped.message),
                        )
                    }
                }
            },
        )
        loader.setRevenueListener(
            object : MaxAdRevenueListener {
                override fun onAdRevenuePaid(ad: MaxAd) {
                    // Ads not in the map are logged and dropped, and no event is emitted for them.
                    val handle = activeHandles[ad]
                    if (handle == null) {
                        Log.w(TAG, "onAdRevenuePaid: handle для ad не найден (возможно, уже destroyed)")
                        return
                    }
                    // A handle that was destroyed but still sits in the map emits nothing.
                    if (handle.isDestroyed()) return
                    // Each paid revenue callback marks the impression and then emits Impression
                    // followed by Revenue, both tagged with the handle's pool and responseId.
                    handle.markImpression()
                    bus.emit(
                        AdEvent.Impression(
                            pool = handle.poolId,
                            responseId = handle.responseId,
                            placement = handle.placement,
                            aspectRatio = handle.mediaAspectRatio,
                            hasVideo = null,
                            mediationAdapter = handle.mediationAdapter,
                        ),
                    )
                    // The revenue value comes straight from ad.revenue, with currency fixed to USD
                    // and precision UNKNOWN; hasVideo is always null from this listener.
                    bus.emit(
                        AdEvent.Revenue(
                            pool = handle.poolId,
                            responseId = handle.responseId,
                            revenue = Revenue(
                                value = ad.revenue,
                                currency = "USD",
                                precision = Revenue.Precision.UNKNOWN,
                            ),
                            placement = handle.placement,
                            aspectRatio = handle.mediaAspectRatio,
                            hasVideo = null,
                            mediationAdapter = handle.mediationAdapter,
                        ),
                    )
                }
            },
        )
    }

    internal companion object {
        /**
         * Log tag used only by the revenue listener's missing-handle warning.
         */
        private const val TAG = "ExpoAdmob.AppLovinNL"
    }
}
