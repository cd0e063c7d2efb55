package expo.modules.applovin.applovin.bridge

import expo.modules.kotlin.exception.CodedException

/**
 * Initializes the graph on the current Activity and unwraps the outcome.
 * Fails with `internal` when there is no current Activity.
 */
internal suspend fun AppLovinModule.initializeOnActivity() {
    // A missing Activity here reports internal, not app_not_foreground as the show calls do.
    val activity = appContext.currentActivity
        ?: throw CodedException("internal", "no current Activity — cannot initialize from background")
    val outcome = graph.initialize(activity)
    OutcomeSerializer.unwrap(outcome)
}
