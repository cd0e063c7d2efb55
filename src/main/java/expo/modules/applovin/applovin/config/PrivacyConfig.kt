package expo.modules.applovin.applovin.config

/**
 * Privacy-флаги и ссылки на политику конфиденциальности и условия использования.
 */
data class PrivacyConfig(
  val hasUserConsent: Boolean?,
  val doNotSell: Boolean?,
  val privacyPolicyUrl: String?,
  val termsOfServiceUrl: String?,
)
