package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.AppLovinGraph

/**
 * Binds [module]'s event serializer to the graph's pools config.
 */
internal class SetEventSerializer(
    private val module: AppLovinModule,
    private val graph: AppLovinGraph,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier serializer; events sent after this use the graph's pools config.
        module.eventSerializer = EventSerializer(graph.poolsConfig)
    }
}
