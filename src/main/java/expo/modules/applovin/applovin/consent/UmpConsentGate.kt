/*
 * Runs Google's User Messaging Platform consent flow and turns its result into ad-gating flags and
 * diagnostic events for the SDK. initialize retries doInitialize up to MAX_INIT_ATTEMPTS times,
 * and each attempt requests a consent info update, then loads and shows the form if required. The
 * canRequestAds and isPrivacyOptionsRequired flows only change through refreshFlags or
 * onConsentInfoReset. lastConsentSnapshot is written by each attempt and read afterwards by
 * emitConsentInfo and getResolvedConsentStatus. The UMP calls run on Dispatchers.Main.immediate,
 * and each callback is bridged into a suspend result through a guarded continuation.
 */
package expo.modules.applovin.applovin.consent

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import expo.modules.applovin.applovin.config.PrivacyConfig
import expo.modules.applovin.applovin.config.TestingConfig
import expo.modules.applovin.core.bus.EventBus
import expo.modules.applovin.core.ports.ConsentGate
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdOutcome
import expo.modules.applovin.core.types.ConsentStatus
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Log tag shared by every warning and info line in this class.
 */
private const val TAG = "ExpoApplovin.Ump"

/**
 * Google UMP implementation of [ConsentGate]. Drives:
 *
 *  1. `requestConsentInfoUpdate` — fetches the consent status.
 *  2. `loadAndShowConsentFormIfRequired` — shows the consent form when UMP
 *     requires one.
 *  3. Surfaces `canRequestAds` / `isPrivacyOptionsRequired` flows used by the
 *     rest of the SDK.
 */
class UmpConsentGate(
  context: Context,
  private val privacy: PrivacyConfig,
  private val testing: TestingConfig,
  private val bus: EventBus,
) : ConsentGate {

  /**
   * Obtained once at construction and reused by every attempt, refresh and reset, so all of them
   * read the same UMP consent state.
   */
  private val consentInformation: ConsentInformation =
    UserMessagingPlatform.getConsentInformation(context)

  /**
   * Captured during [initialize] for diagnostic emission via [AdEvent.ConsentInfo].
   * - `before`: status observed at consent-flow start.
   * - `after`: status observed at consent-flow finish.
   *
   * Cleared (set to null) by [onConsentInfoReset].
   */
  internal data class ConsentSnapshot(
    val before: ConsentStatus,
    val after: ConsentStatus,
  )

  @Volatile
  internal var lastConsentSnapshot: ConsentSnapshot? = null

  /**
   * Starts false, so anything that reads the flow before initialize or a reset sees ads as not
   * allowed.
   */
  private val _canRequestAds = MutableStateFlow(false)
  override val canRequestAds: StateFlow<Boolean> = _canRequestAds.asStateFlow()

  /**
   * Also starts false, so no privacy options entry point is shown before the first flow has
   * finished.
   */
  private val _isPrivacyOptionsRequired = MutableStateFlow(false)
  override val isPrivacyOptionsRequired: StateFlow<Boolean> =
    _isPrivacyOptionsRequired.asStateFlow()

  /**
   * Always returns Ok, even when every attempt fails. Failure shows up only in the ConsentInfo
   * event and in the flags read from stored consent.
   */
  override suspend fun initialize(activity: Activity): AdOutcome<Unit> =
    withContext(Dispatchers.Main.immediate) {
      var lastError: AdError.Init? = null
      var attempts = 0

      // Example: if attempts 1 and 2 fail and attempt 3 succeeds, one event is emitted with
      // attempts=3 and bypass=false. If all three fail, the loop exits with attempts=3.
      while (attempts < MAX_INIT_ATTEMPTS) {
        attempts++
        val outcome = doInitialize(activity)
        if (outcome is AdOutcome.Ok) {
          emitConsentInfo(
            attempts = attempts,
            bypassedFallback = false,
            finalError = null,
          )
          return@withContext outcome
        }
        // Every error built on doInitialize's paths is AdError.Init.Internal, so the cast holds
        // for these paths.
        lastError = (outcome as AdOutcome.Err).error as AdError.Init
        Log.w(
          TAG,
          "UMP attempt $attempts/$MAX_INIT_ATTEMPTS failed: ${lastError.message}",
        )
      }

      // All attempts failed. Last resort: the SDK continues, and ads follow the
      // consent UMP has stored from an earlier flow (none stored: no ads).
      Log.w(
        TAG,
        "UMP failed all $MAX_INIT_ATTEMPTS attempts — falling back to stored consent. " +
          "Last error: ${lastError?.message}",
      )
      // Reads whatever consent UMP already holds. If none is stored, canRequestAds() yields false,
      // which blocks ads.
      refreshFlags()
      // The snapshot here belongs to the last failed attempt, which is Unknown/Unknown or
      // before/Unknown.
      emitConsentInfo(
        attempts = attempts,
        bypassedFallback = true,
        finalError = lastError,
      )
      AdOutcome.Ok(Unit)
    }

  /**
   * consentInformation.reset() clears UMP's stored consent. The flags are forced to false so ads
   * stay blocked until a later flow calls refreshFlags.
   */
  override fun onConsentInfoReset() {
    consentInformation.reset()
    _canRequestAds.value = false
    _isPrivacyOptionsRequired.value = false
    // Wipe the snapshot of the previous consent flow.
    lastConsentSnapshot = null
  }

  override suspend fun showPrivacyOptionsForm(activity: Activity): AdOutcome<Unit> =
    withContext(Dispatchers.Main.immediate) {
      // The isActive check keeps the callback from resuming a continuation that was cancelled or
      // already resumed.
      suspendCancellableCoroutine { cont ->
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
          if (!cont.isActive) return@showPrivacyOptionsForm
          if (error != null) {
            cont.resume(
              AdOutcome.Err(AdError.Init.Internal("privacy options form: ${error.message}")),
            )
          } else {
            // Choices made in the privacy options form can change canRequestAds, so the flags are
            // read again, but only on success.
            refreshFlags()
            cont.resume(AdOutcome.Ok(Unit))
          }
        }
      }
    }

  // ─── internals ──────────────────────────────────────────────────────────

  /**
   * One full attempt at the UMP consent flow: requests a consent info update,
   * then loads and shows the consent form if required. Captures the
   * before/after status snapshot into [lastConsentSnapshot] for diagnostic
   * emission by [initialize].
   */
  private suspend fun doInitialize(activity: Activity): AdOutcome<Unit> {
    val params = buildParams(activity)
    val outcome = requestUpdate(activity, params)
    // A failed update exits before the form step, so no form is shown and the flags are left as
    // they are.
    if (outcome is AdOutcome.Err) {
      // Even on failure we capture a snapshot of the (Unknown/Unknown) state so
      // the diagnostic event still fires meaningfully.
      lastConsentSnapshot =
        ConsentSnapshot(ConsentStatus.Unknown, ConsentStatus.Unknown)
      return outcome
    }

    val before = consentInformation.consentStatus.toCore()
    val beforeFormAvailable = consentInformation.isConsentFormAvailable
    Log.i(
      TAG,
      "requestConsentInfoUpdate ok: status=$before, " +
        "isConsentFormAvailable=$beforeFormAvailable",
    )

    // Emits the "consent" init state before the form loads. If no form is available, the event is
    // skipped.
    if (consentInformation.isConsentFormAvailable) {
      // A consent form may be shown next.
      bus.emit(AdEvent.InitStateChanged("consent"))
    }
    val formOutcome = loadAndShowFormIfRequired(activity)
    if (formOutcome is AdOutcome.Err) {
      // If the form fails, the before status is kept and the after status is left Unknown. The
      // flags are not refreshed.
      lastConsentSnapshot = ConsentSnapshot(before, ConsentStatus.Unknown)
      return formOutcome
    }

    // Flags are refreshed after the form has closed, so they reflect the choice the user just
    // made.
    refreshFlags()
    val after = consentInformation.consentStatus.toCore()
    lastConsentSnapshot = ConsentSnapshot(before, after)
    Log.i(
      TAG,
      "consent flow done: before=$before, after=$after, " +
        "canRequestAds=${_canRequestAds.value}, " +
        "privacyOptionsRequired=${_isPrivacyOptionsRequired.value}",
    )
    return AdOutcome.Ok(Unit)
  }

  /**
   * Emit the [AdEvent.ConsentInfo] diagnostic event for the initialize call.
   * `bypassedFallback` is true when all attempts failed and the consent gate
   * fell back to the consent UMP has stored.
   */
  private fun emitConsentInfo(
    attempts: Int,
    bypassedFallback: Boolean,
    finalError: AdError.Init?,
  ) {
    val snapshot = lastConsentSnapshot
    val before = snapshot?.before ?: ConsentStatus.Unknown
    val after = snapshot?.after ?: ConsentStatus.Unknown
    // The when has no else branch, so the compiler requires AdError.Init to have exactly these two
    // subtypes. A new subtype will not compile until it is mapped here.
    val updateErrorCode = finalError?.let {
      when (it) {
        is AdError.Init.PlayServicesMissing -> "play_services_missing"
        is AdError.Init.Internal -> "internal"
      }
    }
    bus.emit(
      AdEvent.ConsentInfo(
        before = before,
        after = after,
        attempts = attempts,
        bypass = bypassedFallback,
        errorCode = updateErrorCode,
        errorMessage = finalError?.message,
      ),
    )
  }

  private suspend fun loadAndShowFormIfRequired(activity: Activity): AdOutcome<Unit> =
    suspendCancellableCoroutine { cont ->
      UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
        if (error != null) {
          // Includes UMP's numeric error code in the message so the final error in ConsentInfo can
          // be told apart.
          resumeErr(
            cont,
            AdError.Init.Internal(
              "UMP loadAndShowConsentFormIfRequired: ${error.message} (code=${error.errorCode})",
            ),
          )
        } else {
          resumeOk(cont)
        }
      }
    }

  internal fun refreshFlags() {
    // canRequestAds() is taken straight from UMP, and privacy options count as required only for
    // the REQUIRED status.
    _canRequestAds.value = consentInformation.canRequestAds()
    _isPrivacyOptionsRequired.value =
      consentInformation.privacyOptionsRequirementStatus ==
        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
  }

  private fun buildParams(activity: Activity): ConsentRequestParameters {
    val builder = ConsentRequestParameters.Builder()
      .setTagForUnderAgeOfConsent(false)

    val debugGeography = testing.debugGeography
    val testDeviceIds = testing.googleTestDeviceIds
    // Debug settings are attached only if a geography or at least one test device id is
    // configured. Otherwise the request carries none.
    if (debugGeography != null || testDeviceIds.isNotEmpty()) {
      val debugBuilder = ConsentDebugSettings.Builder(activity)
      if (debugGeography != null) {
        // The match ignores case, so "eea" selects EEA. Any unrecognised text, such as "US", falls
        // back to DEBUG_GEOGRAPHY_DISABLED.
        val geo = when (debugGeography.uppercase()) {
          "EEA" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
          "REGULATED_US_STATE" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
          "OTHER" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_OTHER
          else -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
        }
        debugBuilder.setDebugGeography(geo)
      }
      // Each configured id is added as-is through addTestDeviceHashedId.
      testDeviceIds.forEach { debugBuilder.addTestDeviceHashedId(it) }
      builder.setConsentDebugSettings(debugBuilder.build())
    }

    return builder.build()
  }

  /**
   * UMP reports through separate success and failure listeners. Each listener resumes through a
   * helper that checks isActive first.
   */
  private suspend fun requestUpdate(activity: Activity, params: ConsentRequestParameters): AdOutcome<Unit> =
    suspendCancellableCoroutine { cont ->
      consentInformation.requestConsentInfoUpdate(
        activity,
        params,
        {
          resumeOk(cont)
        },
        { error ->
          resumeErr(
            cont,
            AdError.Init.Internal(
              "UMP requestConsentInfoUpdate: ${error.message} (code=${error.errorCode})",
            ),
          )
        },
      )
    }

  /**
   * Resumes only while the continuation is still active, so a late or repeated callback does not
   * resume it a second time.
   */
  private fun resumeErr(cont: CancellableContinuation<AdOutcome<Unit>>, error: AdError.Init) {
    if (cont.isActive) cont.resume(AdOutcome.Err(error))
  }

  private fun resumeOk(cont: CancellableContinuation<AdOutcome<Unit>>) {
    if (cont.isActive) cont.resume(AdOutcome.Ok(Unit))
  }

  /**
   * Maps UMP's integer status constants to the core enum. Any value not listed here becomes
   * Unknown.
   */
  private fun Int.toCore(): ConsentStatus = when (this) {
    ConsentInformation.ConsentStatus.UNKNOWN -> ConsentStatus.Unknown
    ConsentInformation.ConsentStatus.NOT_REQUIRED -> ConsentStatus.NotRequired
    ConsentInformation.ConsentStatus.REQUIRED -> ConsentStatus.Required
    ConsentInformation.ConsentStatus.OBTAINED -> ConsentStatus.Obtained
    else -> ConsentStatus.Unknown
  }

  /**
   * Returns the resolved UMP consent status recorded at the end of the most
   * recent consent flow, or [ConsentStatus.Unknown] if none has been recorded
   * (e.g. before [initialize] or after [onConsentInfoReset]).
   */
  fun getResolvedConsentStatus(): ConsentStatus =
    lastConsentSnapshot?.after ?: ConsentStatus.Unknown

  companion object {
    /**
     * Counts total attempts, not retries: a value of 3 means one first try plus two retries.
     */
    private const val MAX_INIT_ATTEMPTS = 3
  }
}
