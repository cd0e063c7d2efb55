package expo.modules.applovin

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Процесс-уровневый держатель [AppLovinGraph].
 *
 * Thread-safe: `getOrBuild` идемпотентен, повторные вызовы возвращают тот
 * же экземпляр.
 */
object AppLovinGraphHolder {
    @Volatile
    private var instance: AppLovinGraph? = null

    /**
     * Возвращает существующий граф либо создаёт его с нуля.
     * @param app Application context — используется только при создании графа.
     */
    fun getOrBuild(app: Application): AppLovinGraph {
        // The fast path reads the volatile field without locking. The second check under the lock
        // keeps two threads from building two graphs.
        instance?.let { return it }
        synchronized(this) {
            instance?.let { return it }
            // Each graph gets its own SupervisorJob scopes, so one failed child does not cancel
            // its siblings.
            val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val main = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
            val g = AppLovinGraph.build(app, background, main)
            instance = g
            return g
        }
    }

    /** Уничтожает текущий граф и обнуляет singleton. */
    fun reset() {
        synchronized(this) {
            // After reset, the next getOrBuild builds a fresh graph with new scopes.
            instance?.destroy()
            instance = null
        }
    }
}
