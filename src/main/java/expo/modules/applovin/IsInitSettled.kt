package expo.modules.applovin

import expo.modules.applovin.core.types.AdsInitState

/** `true`, когда init вышел из состояний Pending и Consent. */
internal suspend fun isInitSettled(state: AdsInitState): Boolean = when (state) {
    is AdsInitState.Pending, is AdsInitState.Consent -> false
    else -> true
}
