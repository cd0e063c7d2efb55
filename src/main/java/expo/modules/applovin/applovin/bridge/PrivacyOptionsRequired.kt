package expo.modules.applovin.applovin.bridge

/**
 * Current value of the consent gate's privacy-options-required flag.
 */
internal suspend fun AppLovinModule.privacyOptionsRequired(): Boolean =
    graph.consent.isPrivacyOptionsRequired.value
