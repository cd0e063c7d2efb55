package expo.modules.applovin.applovin.bridge

import expo.modules.kotlin.exception.CodedException

/**
 * Shows an interstitial from the pool named by the first argument on the current
 * Activity and unwraps the outcome, throwing if the pool is unknown or no Activity is
 * in the foreground.
 */
internal class ShowInterstitialCoroutine(private val module: AppLovinModule) {
    suspend operator fun invoke(args: Array<Any?>) {
        val poolStr = args[0] as String
        val pid = module.parsePoolOrThrow(poolStr)
        // Parsing the name does not prove this graph has the pool configured.
        if (pid !in module.graph.pools) {
            throw CodedException("unknown_pool", "unknown pool '$poolStr'", null)
        }
        val activity = module.appContext.currentActivity
            ?: throw CodedException("app_not_foreground", "no current Activity", null)
        // Set just before showing, so the graph holds the same Activity passed to
        // showInterstitial.
        module.graph.setCurrentActivity(activity)
        val outcome = module.graph.showInterstitial(pid, activity, placement = args[1] as String?)
        OutcomeSerializer.unwrap(outcome, IgnoreInterstitialShowOutcome)
    }
}
