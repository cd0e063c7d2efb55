package expo.modules.applovin.applovin.bridge

import android.app.Activity
import android.util.Log
import expo.modules.applovin.AppLovinGraph
import kotlinx.coroutines.CoroutineScope

/**
 * Initializes the graph with [activity] on Activity creation.
 *
 * Wrapped with `runCatching` so an initialize failure is logged
 * rather than thrown.
 */
internal class AutoInitOnCreate(
    private val graph: AppLovinGraph,
    private val activity: Activity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching also catches CancellationException, so cancellation is logged here instead
        // of propagating.
        val r = scope.runCatching { graph.initialize(activity) }
        r.exceptionOrNull()?.let { Log.w("ExpoApplovin", "auto_init.OnCreate failed", it) }
    }
}
