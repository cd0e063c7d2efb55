/*
 * Fans each emitted flag out to every pool in the graph: true calls onForeground on each pool,
 * false calls onBackground.
 */
package expo.modules.applovin

import kotlinx.coroutines.flow.FlowCollector

/** Пробрасывает переходы foreground/background во все пулы графа. */
internal class AppLovinGraphPoolLifecycleCollector(
    private val graph: AppLovinGraph,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        for (pool in graph._pools.values) {
            if (value) pool.onForeground() else pool.onBackground()
        }
    }
}
