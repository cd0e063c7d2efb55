package expo.modules.applovin.applovin.bridge

import expo.modules.kotlin.exception.CodedException

/**
 * Shows a rewarded ad from the given pool on the current Activity and
 * returns the unwrapped outcome.
 */
internal suspend fun AppLovinModule.showRewardedOutcome(args: Array<Any?>): Any? {
    val poolStr = args[0] as String
    val placement = args[1] as String?
    // Parsing runs before the lookup, so a malformed name fails in parsePoolOrThrow, not as
    // unknown_pool.
    val pool = parsePoolOrThrow(poolStr)

    // unknown_pool is checked before a current Activity is required.
    if (!graph.pools.containsKey(pool)) {
        throw CodedException("unknown_pool", "unknown pool '$poolStr'")
    }

    val activity = appContext.currentActivity
        ?: throw CodedException("app_not_foreground", "no current Activity")
    // The graph gets the Activity before showRewarded, which also receives it directly.
    graph.setCurrentActivity(activity)

    val outcome = graph.showRewarded(pool, activity, placement)
    return OutcomeSerializer.unwrap(outcome, ShowOutcomeToMap)
}
