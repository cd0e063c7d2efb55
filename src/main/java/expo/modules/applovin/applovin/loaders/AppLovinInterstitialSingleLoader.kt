/*
 * Suspends until one MAX interstitial load settles, returning a handle on success and throwing
 * AdLoadException on failure. The success callback, the failure callback and the cancellation hook
 * share one atomic flag, and only the one that claims it first touches the ad. Each ad is
 * therefore either handed out or destroyed by the path that claimed the flag. The handle built on
 * success takes over both listener slots of the ad.
 */
package expo.modules.applovin.applovin.loaders

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.applovin.handles.AppLovinInterstitialHandle
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Одноразовый loader для полноэкранного интерстициала.
 *
 * На `onAdLoaded` создаёт [AppLovinInterstitialHandle] и возвращает его; handle
 * становится listener'ом [MaxInterstitialAd]. При error или cancellation
 * [MaxInterstitialAd] уничтожается.
 */
public class AppLovinInterstitialSingleLoader(
    private val activity: Activity,
    private val adUnitId: String,
    private val poolId: PoolId,
    private val clock: Clock,
    private val bus: EventBus,
) : SingleLoader<FullScreenAdHandle> {

    override suspend fun load(): FullScreenAdHandle =
        suspendCancellableCoroutine { cont ->
            val ad = MaxInterstitialAd(adUnitId, activity)
            // Starts false; compareAndSet(false, true) lets only the first load callback or the
            // cancellation hook proceed, which keeps resume and resumeWithException from both
            // being called.
            val resolved = AtomicBoolean(false)

            ad.setListener(
                object : MaxAdListener {
                    override fun onAdLoaded(maxAd: MaxAd) {
                        if (!resolved.compareAndSet(false, true)) return
                        // Reached when the caller was cancelled after this callback took the flag:
                        // the hook will not destroy the ad, so it is destroyed here.
                        if (!cont.isActive) {
                            runCatching { ad.destroy() }
                            return
                        }
                        val handle = AppLovinInterstitialHandle(
                            ad = ad,
                            poolId = poolId,
                            loadedAt = clock.now(),
                            responseId = ResponseId(UUID.randomUUID().toString()),
                            bus = bus,
                        )
                        // Both the listener and the revenue listener move to the handle, so no
                        // later callback reaches the object here.
                        ad.setListener(handle)
                        ad.setRevenueListener(handle)
                        // A caller cancelled before it runs again never gets the handle, so it is destroyed.
                        cont.resume(handle) { _, h, _ -> h.destroy() }
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        if (!resolved.compareAndSet(false, true)) return
                        // Destroyed first, whether or not anyone still waits for the error.
                        runCatching { ad.destroy() }
                        if (cont.isActive) {
                            val mapped = AppLovinErrorMapper.mapLoad(error)
                            cont.resumeWithException(
                                AdLoadException(mapped.nativeCode, mapped.message),
                            )
                        }
                    }

                    // Display/click до загрузки игнорируются; после загрузки
                    // listener'ом становится handle.
                    override fun onAdDisplayed(maxAd: MaxAd) = Unit
                    override fun onAdClicked(maxAd: MaxAd) = Unit
                    override fun onAdHidden(maxAd: MaxAd) = Unit
                    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) = Unit
                },
            )

            // Destroys the ad only if neither load callback has claimed the flag yet; otherwise
            // that callback owns the ad.
            cont.invokeOnCancellation {
                if (resolved.compareAndSet(false, true)) {
                    runCatching { ad.destroy() }
                }
            }

            // Called last, after the listener and cancellation hook are registered, so an
            // immediate callback is not missed.
            ad.loadAd()
        }
}
