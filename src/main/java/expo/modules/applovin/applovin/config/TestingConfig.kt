package expo.modules.applovin.applovin.config

/**
 * Debug-конфиг тестовых устройств SDK'ев.
 *
 *  - [testDeviceAdvertisingIds] — advertising-id тестовых устройств.
 *  - [googleTestDeviceIds] — id тестовых устройств для Google.
 *  - [facebookTestDeviceIds] — id тестовых устройств для Facebook.
 *  - [debugGeography] — override гео; null → override не задан.
 */
data class TestingConfig(
  val testDeviceAdvertisingIds: List<String>,
  val googleTestDeviceIds: List<String> = emptyList(),
  val facebookTestDeviceIds: List<String> = emptyList(),
  val debugGeography: String? = null,
) {
  /**
   * true, если задан хотя бы один непустой список тестовых устройств.
   */
  fun isDebugSession(): Boolean =
    testDeviceAdvertisingIds.isNotEmpty() ||
      googleTestDeviceIds.isNotEmpty() ||
      facebookTestDeviceIds.isNotEmpty()

  /**
   * For EMPTY, isDebugSession() returns false. A debugGeography value alone never makes a session
   * debug, because isDebugSession checks only the three device lists.
   */
  companion object {
    /** Все списки пусты, debugGeography = null. */
    val EMPTY: TestingConfig = TestingConfig(
      testDeviceAdvertisingIds = emptyList(),
      googleTestDeviceIds = emptyList(),
      facebookTestDeviceIds = emptyList(),
      debugGeography = null,
    )
  }
}
