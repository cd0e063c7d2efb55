/*
 * Consent contract: observable flags for whether ads may be requested and whether privacy options
 * are required, plus setup and form calls that take an activity and return an AdOutcome.
 */
package expo.modules.applovin.core.ports

import android.app.Activity
import expo.modules.applovin.core.types.AdOutcome
import kotlinx.coroutines.flow.StateFlow

interface ConsentGate {
    val canRequestAds: StateFlow<Boolean>
    val isPrivacyOptionsRequired: StateFlow<Boolean>
    suspend fun initialize(activity: Activity): AdOutcome<Unit>
    suspend fun showPrivacyOptionsForm(activity: Activity): AdOutcome<Unit>
    fun onConsentInfoReset()
}
