// Stand-in for Google's User Messaging Platform SDK (not served by any reachable registry), written
// from this project's callers: one consent state per process, callbacks posted on the main looper.
// No UI: a consent or privacy options form answers at once with consent given.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

fun interface OnConsentFormDismissedListener {
  fun onConsentFormDismissed(formError: FormError?)
}

object UserMessagingPlatform {
  @JvmStatic
  fun getConsentInformation(context: Context): ConsentInformation = ProcessConsentInformation

  @JvmStatic
  fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
    ProcessConsentInformation.showForm(listener, onlyIf = ConsentInformation.ConsentStatus.REQUIRED)
  }

  @JvmStatic
  fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
    if (ProcessConsentInformation.privacyOptionsRequirementStatus ==
      ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    ) {
      ProcessConsentInformation.showForm(listener, onlyIf = null)
    } else {
      postMain { listener.onConsentFormDismissed(FormError(FORM_NOT_REQUIRED, "Privacy options form is not required")) }
    }
  }
}

interface ConsentInformation {
  val consentStatus: Int
  val isConsentFormAvailable: Boolean
  val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus

  fun canRequestAds(): Boolean
  fun reset()
  fun requestConsentInfoUpdate(
    activity: Activity,
    params: ConsentRequestParameters,
    onSuccess: OnConsentInfoUpdateSuccessListener,
    onFailure: OnConsentInfoUpdateFailureListener,
  )

  object ConsentStatus {
    const val UNKNOWN = 0
    const val NOT_REQUIRED = 1
    const val REQUIRED = 2
    const val OBTAINED = 3
  }

  enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

  fun interface OnConsentInfoUpdateSuccessListener {
    fun onConsentInfoUpdateSuccess()
  }

  fun interface OnConsentInfoUpdateFailureListener {
    fun onConsentInfoUpdateFailure(formError: FormError)
  }
}

class ConsentRequestParameters private constructor(internal val debugSettings: ConsentDebugSettings?) {
  class Builder {
    private var debugSettings: ConsentDebugSettings? = null

    // Stored nowhere: the stand-in has no under-age handling.
    fun setTagForUnderAgeOfConsent(underAge: Boolean): Builder = this

    fun setConsentDebugSettings(settings: ConsentDebugSettings): Builder = apply { debugSettings = settings }

    fun build(): ConsentRequestParameters = ConsentRequestParameters(debugSettings)
  }
}

class ConsentDebugSettings private constructor(internal val debugGeography: Int) {
  object DebugGeography {
    const val DEBUG_GEOGRAPHY_DISABLED = 0
    const val DEBUG_GEOGRAPHY_EEA = 1
    const val DEBUG_GEOGRAPHY_OTHER = 2
    const val DEBUG_GEOGRAPHY_REGULATED_US_STATE = 3
  }

  class Builder(context: Context) {
    private var geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED

    fun setDebugGeography(geography: Int): Builder = apply { this.geography = geography }

    // Every device counts as a test device here, so the ids are not kept.
    fun addTestDeviceHashedId(hashedId: String): Builder = this

    fun build(): ConsentDebugSettings = ConsentDebugSettings(geography)
  }
}

/** The stand-in's control, for tests: not part of the SDK's surface. */
object UmpStandIn {
  private val failures = ArrayDeque<FormError>()

  /** The next [times] consent info updates fail with [error]. */
  @JvmStatic
  fun failNextUpdates(error: FormError, times: Int = 1) = synchronized(failures) { repeat(times) { failures.addLast(error) } }

  /** Drops queued failures and forgets the consent state. */
  @JvmStatic
  fun reset() {
    synchronized(failures) { failures.clear() }
    ProcessConsentInformation.reset()
  }

  internal fun takeFailure(): FormError? = synchronized(failures) { failures.removeFirstOrNull() }
}

private const val FORM_NOT_REQUIRED = 3

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun postMain(block: () -> Unit) {
  mainHandler.post(block)
}

private object ProcessConsentInformation : ConsentInformation {
  /**
   * Held in memory only, so every process starts at UNKNOWN, whereas the UMP SDK keeps the consent
   * state across app restarts.
   */
  @Volatile override var consentStatus = ConsentInformation.ConsentStatus.UNKNOWN
  @Volatile private var regulated = false

  override val isConsentFormAvailable: Boolean get() = regulated

  override val privacyOptionsRequirementStatus: ConsentInformation.PrivacyOptionsRequirementStatus
    get() = when {
      consentStatus == ConsentInformation.ConsentStatus.UNKNOWN -> ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN
      regulated -> ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
      else -> ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
    }

  override fun canRequestAds(): Boolean =
    consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED || consentStatus == ConsentInformation.ConsentStatus.OBTAINED

  override fun reset() {
    consentStatus = ConsentInformation.ConsentStatus.UNKNOWN
    regulated = false
  }

  override fun requestConsentInfoUpdate(
    activity: Activity,
    params: ConsentRequestParameters,
    onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
    onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener,
  ) {
    val failure = UmpStandIn.takeFailure()
    postMain {
      if (failure != null) return@postMain onFailure.onConsentInfoUpdateFailure(failure)
      // Only the debug geography decides regulation here, so an update without debug settings
      // always ends as NOT_REQUIRED, whereas UMP decides from where the device is.
      val geography = params.debugSettings?.debugGeography
      regulated = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA ||
        geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
      consentStatus = when {
        !regulated -> ConsentInformation.ConsentStatus.NOT_REQUIRED
        consentStatus == ConsentInformation.ConsentStatus.OBTAINED -> consentStatus
        else -> ConsentInformation.ConsentStatus.REQUIRED
      }
      onSuccess.onConsentInfoUpdateSuccess()
    }
  }

  /** Shows the form (consent given) unless [onlyIf] is set and differs from the current status. */
  fun showForm(listener: OnConsentFormDismissedListener, onlyIf: Int?) {
    postMain {
      if (onlyIf == null || consentStatus == onlyIf) consentStatus = ConsentInformation.ConsentStatus.OBTAINED
      listener.onConsentFormDismissed(null)
    }
  }
}
