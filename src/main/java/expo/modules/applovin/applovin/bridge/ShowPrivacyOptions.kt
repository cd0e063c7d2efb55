package expo.modules.applovin.applovin.bridge

import expo.modules.kotlin.exception.CodedException

/**
 * Shows the consent privacy-options form on the current Activity and unwraps
 * the outcome. Fails with `app_not_foreground` when there is no current Activity.
 */
internal suspend fun AppLovinModule.showPrivacyOptions() {
    val activity = appContext.currentActivity
        ?: throw CodedException("app_not_foreground", "no current Activity")
    // The Activity goes straight to the consent gate; setCurrentActivity is not called here,
    // unlike showRewarded.
    val outcome = graph.consent.showPrivacyOptionsForm(activity)
    OutcomeSerializer.unwrap(outcome)
}
