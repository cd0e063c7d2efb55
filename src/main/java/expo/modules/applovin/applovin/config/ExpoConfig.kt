package expo.modules.applovin.applovin.config

/**
 * Распарсенный build-time конфиг.
 */
data class ExpoConfig(
  val sdkKey: String,
  val privacy: PrivacyConfig,
  val testing: TestingConfig,
  val testMode: Boolean = false,
)
