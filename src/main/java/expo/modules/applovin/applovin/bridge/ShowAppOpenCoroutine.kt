package expo.modules.applovin.applovin.bridge

import expo.modules.kotlin.exception.CodedException

/**
 * Shows an app-open ad from the pool named by the first argument on the current
 * Activity and unwraps the outcome, throwing if the pool is unknown or no Activity is
 * in the foreground.
 */
internal class ShowAppOpenCoroutine(private val module: AppLovinModule) {
    suspend operator fun invoke(args: Array<Any?>) {
        val poolStr = args[0] as String
        val pid = module.parsePoolOrThrow(poolStr)
        if (pid !in module.graph.pools) {
            throw CodedException("unknown_pool", "unknown pool '$poolStr'", null)
        }
        val activity = module.appContext.currentActivity
            ?: throw CodedException("app_not_foreground", "no current Activity", null)
        // Set just before showing, so the graph holds the Activity passed to showAppOpen.
        module.graph.setCurrentActivity(activity)
        val outcome = module.graph.showAppOpen(pid, activity, placement = args[1] as String?)
        OutcomeSerializer.unwrap(outcome, IgnoreAppOpenShowOutcome)
    }
}
