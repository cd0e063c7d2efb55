package expo.modules.applovin

import android.app.Application
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.launch

/**
 * Early-init: запускает фоновую инициализацию графа.
 *
 * Строит (или берёт готовый) [AppLovinGraph] и в его main-scope запускает
 * bootstrap Play Services и Mobile Ads.
 */
internal object AppLovinEarlyInit {
    /** Момент старта init'а в uptime ms (для delta-логов), null пока не стартовали. */
    @Volatile
    var startedAtUptimeMs: Long? = null
        private set

    /** Wall-clock момент старта init'а (Unix epoch ms), null пока не стартовали. */
    @Volatile
    var startedAtEpochMs: Long? = null
        private set

    /**
     * Стартует инициализацию.
     * @param app Application context.
     */
    fun start(app: Application) {
        // Timestamps are set before the graph is built, so they are recorded even when getOrBuild
        // throws and init never launches.
        startedAtUptimeMs = SystemClock.uptimeMillis()
        startedAtEpochMs = System.currentTimeMillis()
        val graph = try {
            AppLovinGraphHolder.getOrBuild(app)
        } catch (t: Throwable) {
            // Граф не собрался — early-init тихо не стартует.
            Log.w("ExpoAdmob", "early_init: AppLovinGraphHolder.getOrBuild failed", t)
            return
        }
        // start returns without waiting; a bootstrap failure is only logged and never reaches the
        // caller.
        graph.mainScope.launch {
            runCatching { graph.bootstrapPlayServicesAndMobileAds(app) }
                .onFailure { Log.w("ExpoAdmob", "early_init: bootstrapPlayServicesAndMobileAds threw", it) }
        }
    }
}
