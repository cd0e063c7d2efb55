/*
 * Loads the app's build-time ads settings from a raw JSON resource, looked up by name in the app's
 * own package, and turns them into an ExpoConfig. read caches the result behind a volatile field
 * with double-checked locking, so parsing succeeds at most once per reader. A failed parse leaves
 * the cache empty, so the next call tries again. parse requires a non-blank sdkKey and fills the
 * privacy and testing settings with defaults when those objects are missing. A missing resource
 * raises Resources.NotFoundException, and invalid JSON or a missing key raises
 * IllegalStateException.
 */
package expo.modules.applovin.applovin.config

import android.content.Context
import android.content.res.Resources
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * Читает build-time JSON config (res/raw/expo_applovin_pools.json).
 *
 * Кидает Resources.NotFoundException, если ресурса нет, и IllegalStateException,
 * если config malformed — это fail-fast: config plugin обязан отработать на prebuild.
 */
class ConfigReader(private val context: Context) {

  @Volatile
  private var cached: ExpoConfig? = null

  companion object {
    const val RAW_NAME = "expo_applovin_pools"
  }

  /**
   * Lazy-load + cache. Парсится максимум один раз.
   */
  fun read(): ExpoConfig {
    // This first check takes no lock; the second check inside the lock covers another thread that
    // parsed in between.
    cached?.let { return it }
    synchronized(this) {
      cached?.let { return it }
      val parsed = parse()
      cached = parsed
      return parsed
    }
  }

  private fun parse(): ExpoConfig {
    val rawId = resolveRawId()
    val raw = context.resources.openRawResource(rawId).use { input ->
      BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
    }
    val root = try {
      JSONObject(raw)
    } catch (e: Throwable) {
      throw IllegalStateException("$RAW_NAME.json: invalid JSON", e)
    }

    val sdkKey = root.optString("sdkKey", "")
    if (sdkKey.isBlank()) {
      throw IllegalStateException("$RAW_NAME.json: missing 'sdkKey'")
    }

    // A missing privacy object becomes an empty one, so all four privacy fields end up null.
    val priv = root.optJSONObject("privacy") ?: JSONObject()
    val privacy = PrivacyConfig(
      hasUserConsent = priv.optNullableBoolean("hasUserConsent"),
      doNotSell = priv.optNullableBoolean("doNotSell"),
      privacyPolicyUrl = priv.optNullableString("privacyPolicyUrl"),
      termsOfServiceUrl = priv.optNullableString("termsOfServiceUrl"),
    )

    // Blank ID entries are dropped, for example ["abc", "", " "] gives ["abc"]; a missing testing
    // object gives TestingConfig.EMPTY.
    val testing = root.optJSONObject("testing")?.let { t ->
      TestingConfig(
        testDeviceAdvertisingIds = t.optJSONArray("testDeviceAdvertisingIds")
          ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } }
          ?: emptyList(),
        googleTestDeviceIds = t.optJSONArray("googleTestDeviceIds")
          ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } }
          ?: emptyList(),
        facebookTestDeviceIds = t.optJSONArray("facebookTestDeviceIds")
          ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() } }
          ?: emptyList(),
        debugGeography = t.optNullableString("debugGeography"),
      )
    } ?: TestingConfig.EMPTY

    // getBoolean accepts true or false, or the strings "true" or "false"; any other value throws
    // JSONException, which is not wrapped.
    val testMode = if (root.has("testMode")) root.getBoolean("testMode") else false

    return ExpoConfig(sdkKey = sdkKey, privacy = privacy, testing = testing, testMode = testMode)
  }

  /**
   * Ищет raw-ресурс по package name приложения; если не найден — кидает понятное сообщение.
   */
  private fun resolveRawId(): Int {
    val packageName = context.packageName
    // getIdentifier returns 0 when there is no raw resource with this name.
    val id = context.resources.getIdentifier(RAW_NAME, "raw", packageName)
    if (id == 0) {
      throw Resources.NotFoundException(
        "res/raw/$RAW_NAME not found in package '$packageName'. " +
          "Убедись что expo-applovin config plugin отработал на prebuild."
      )
    }
    return id
  }
}

/**
 * An absent key or JSON null gives null here, instead of the false that optBoolean would return.
 */
private fun JSONObject.optNullableBoolean(key: String): Boolean? {
  if (!has(key) || isNull(key)) return null
  return optBoolean(key)
}

/**
 * Blank strings also become null, for example "privacyPolicyUrl": "" gives null.
 */
private fun JSONObject.optNullableString(key: String): String? {
  if (!has(key) || isNull(key)) return null
  val v = optString(key)
  return v.ifBlank { null }
}
