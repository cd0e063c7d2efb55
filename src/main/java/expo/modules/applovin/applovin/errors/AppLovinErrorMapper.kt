/*
 * Converts AppLovin MAX failures into the module's canonical AdError types, tagging load and show
 * errors with the AppLovin domain and their native code.
 */
package expo.modules.applovin.applovin.errors

import com.applovin.mediation.MaxError
import expo.modules.applovin.core.types.AdError

/**
 * Maps AppLovin MAX error codes to canonical [AdError].
 */
internal object AppLovinErrorMapper {
  private const val DOMAIN_APPLOVIN = "com.applovin.sdk"

  private const val CODE_NO_FILL = -1
  private const val CODE_NETWORK_ERROR = -3
  private const val CODE_NETWORK_TIMEOUT = -5

  /**
   * Uses the throwable's simple class name when it carries no message.
   */
  fun mapInit(throwable: Throwable): AdError.Init = AdError.Init.Internal(
    message = throwable.message ?: throwable.javaClass.simpleName,
  )

  fun mapLoad(error: MaxError): AdError.Load {
    val code = error.code
    val message = error.message ?: "load failed (code=$code)"
    // Only the three named codes get a specific load category; for example code -3 becomes
    // NetworkError, while any other code, such as -2, becomes Internal with the same message and
    // code.
    return when (code) {
      CODE_NO_FILL -> AdError.Load.NoFill(message, DOMAIN_APPLOVIN, code)
      CODE_NETWORK_ERROR -> AdError.Load.NetworkError(message, DOMAIN_APPLOVIN, code)
      CODE_NETWORK_TIMEOUT -> AdError.Load.Timeout(message, DOMAIN_APPLOVIN, code)
      else -> AdError.Load.Internal(message, DOMAIN_APPLOVIN, code)
    }
  }

  fun mapShow(error: MaxError): AdError.Show {
    val code = error.code
    val message = error.message ?: "show failed (code=$code)"
    return AdError.Show.Internal(message, DOMAIN_APPLOVIN, code)
  }
}
