package expo.modules.applovin.applovin.loaders

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import expo.modules.applovin.applovin.handles.AppLovinRewardedHandle
import expo.modules.applovin.core.ads.FullScreenAdHandle
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.pool.AdLoadException
import expo.modules.applovin.core.pool.SingleLoader
import expo.modules.applovin.core.ports.Clock
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import kotlin.coroutines.resume
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex

/**
 * Per-load rewarded loader. `MaxRewardedAd.getInstance` hands out one shared ad per ad unit, so
 * this loader's loads take turns: a load waits until the previous one failed, was cancelled, or
 * its handle was destroyed.
 */
class AppLovinRewardedSingleLoader(
    private val activity: Activity,
    private val adUnitId: String,
    private val poolId: PoolId,
    private val clock: Clock,
    private val bus: EventBus,
) : SingleLoader<FullScreenAdHandle> {

    private val turn = Mutex()

    /**
     * Each call takes the ad unit's rewarded ad with its own listener, and the handle then wraps
     * that instance.
     */
    override suspend fun load(): FullScreenAdHandle {
        turn.lock()
        val released = AtomicBoolean(false)
        val release = { if (released.compareAndSet(false, true)) turn.unlock() }
        try {
            return suspendCancellableCoroutine { cont ->
                val instance = MaxRewardedAd.getInstance(adUnitId, activity)
                instance.setListener(object : MaxRewardedAdListener {
                    override fun onAdLoaded(ad: MaxAd) {
                        // Skips callbacks once the caller has cancelled or this continuation has resumed,
                        // because a second resume would throw.
                        if (!cont.isActive) return
                        // The counter keeps ids unique when two loads read the same clock value, for
                        // example "…#1" then "…#2".
                        val nextId = RESPONSE_ID_COUNTER.incrementAndGet()
                        val responseId = "applovin-rewarded-${clock.now().toEpochMilliseconds()}#$nextId"
                        // loadedAt reads the clock again, so it can differ slightly from the value in the
                        // id.
                        val handle = AppLovinRewardedHandle(
                            ad = instance,
                            poolId = poolId,
                            loadedAt = clock.now(),
                            responseId = ResponseId(responseId),
                            bus = bus,
                            onDestroyed = release,
                        )
                        // A caller cancelled before it runs again never gets the handle, so it is destroyed.
                        cont.resume(handle) { _, h, _ -> h.destroy() }
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        if (!cont.isActive) return
                        cont.resumeWithException(
                            AdLoadException(
                                code = error.code,
                                errorMessage = error.message ?: "rewarded load failed",
                            ),
                        )
                    }

                    // Callbacks after loading are no-ops in this listener.
                    override fun onAdDisplayed(ad: MaxAd) = Unit
                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = Unit
                    override fun onAdHidden(ad: MaxAd) = Unit
                    override fun onAdClicked(ad: MaxAd) = Unit
                    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = Unit
                })
                // A load still running when the caller cancels has no owner: the ad is destroyed.
                cont.invokeOnCancellation { runCatching { instance.destroy() } }
                // The listener is attached before loading so an early callback is not lost.
                instance.loadAd()
            }
        } catch (t: Throwable) {
            release()
            throw t
        }
    }
}

/**
 * Shared by every loader in the process and starts at 0, so the first id ends in "#1".
 */
private val RESPONSE_ID_COUNTER = java.util.concurrent.atomic.AtomicLong(0L)
