/*
 * Turns one callback-driven MAX App Open load into a suspending call that returns a handle or
 * throws AdLoadException. Load success, load failure and coroutine cancellation race on one shared
 * flag, and only the first to claim it acts on the ad. After success the handle replaces the
 * loader's listener, so later display and revenue callbacks reach the handle instead.
 */
package expo.modules.applovin.applovin.loaders

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import expo.modules.applovin.applovin.errors.AppLovinErrorMapper
import expo.modules.applovin.applovin.handles.AppLovinAppOpenHandle
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Одноразовый loader для MAX App Open.
 *
 * На `onAdLoaded` создаёт [AppLovinAppOpenHandle] и возвращает его; handle
 * становится listener'ом [MaxAppOpenAd]. На error / cancellation [MaxAppOpenAd]
 * уничтожается.
 */
public class AppLovinAppOpenSingleLoader(
    private val context: Context,
    private val adUnitId: String,
    private val poolId: PoolId,
    private val clock: Clock,
    private val bus: EventBus,
) : SingleLoader<FullScreenAdHandle> {

    override suspend fun load(): FullScreenAdHandle =
        suspendCancellableCoroutine { cont ->
            val ad = MaxAppOpenAd(adUnitId, context)
            // Claimed by whichever of success, failure or cancellation comes first, so only one
            // path decides between destroying and handing out the ad, and the continuation is
            // resumed at most once.
            val resolved = AtomicBoolean(false)

            ad.setListener(
                object : MaxAdListener {
                    override fun onAdLoaded(maxAd: MaxAd) {
                        if (!resolved.compareAndSet(false, true)) return
                        // Cancellation can land after this callback claimed the flag; the
                        // cancellation hook then finds the flag taken, so the ad is destroyed here
                        // instead.
                        if (!cont.isActive) {
                            runCatching { ad.destroy() }
                            return
                        }
                        val handle = AppLovinAppOpenHandle(
                            ad = ad,
                            poolId = poolId,
                            loadedAt = clock.now(),
                            responseId = ResponseId(UUID.randomUUID().toString()),
                            bus = bus,
                        )
                        // From here on the ad's callbacks go to the handle, not to this listener,
                        // whose display callbacks do nothing.
                        ad.setListener(handle)
                        ad.setRevenueListener(handle)
                        // A caller cancelled before it runs again never gets the handle, so it is destroyed.
                        cont.resume(handle) { _, h, _ -> h.destroy() }
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        if (!resolved.compareAndSet(false, true)) return
                        // The ad is destroyed even when the caller is gone; the mapped error is
                        // delivered only while the coroutine can still take it.
                        runCatching { ad.destroy() }
                        if (cont.isActive) {
                            val mapped: AdError.Load = AppLovinErrorMapper.mapLoad(error)
                            cont.resumeWithException(
                                AdLoadException(mapped.nativeCode, mapped.message),
                            )
                        }
                    }

                    override fun onAdDisplayed(maxAd: MaxAd) = Unit
                    override fun onAdClicked(maxAd: MaxAd) = Unit
                    override fun onAdHidden(maxAd: MaxAd) = Unit
                    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) = Unit
                },
            )

            // When cancellation claims the flag first, the ad is destroyed here and any later load
            // callback returns at once.
            cont.invokeOnCancellation {
                if (resolved.compareAndSet(false, true)) {
                    runCatching { ad.destroy() }
                }
            }

            ad.loadAd()
        }
}
