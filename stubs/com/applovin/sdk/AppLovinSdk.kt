// Stand-in for the AppLovin SDK core (not served by any reachable registry), written from this
// project's callers: one SDK per process whose initialization completes on the main looper, its
// settings, and privacy flags kept in the app's shared preferences.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {
    val settings: AppLovinSdkSettings = AppLovinSdkSettings()

    @Volatile var isInitialized: Boolean = false
        private set

    /** Times the mediation debugger was shown. */
    @Volatile var mediationDebuggerShown: Int = 0
        private set

    fun initialize(sdkKey: String, listener: SdkInitializationListener) {
        if (isInitialized) {
            listener.onSdkInitialized()
            return
        }
        AppLovinStandIn.post {
            isInitialized = true
            listener.onSdkInitialized()
        }
    }

    /**
     * Only counts calls; the SDK opens its mediation debugger screen.
     */
    fun showMediationDebugger() {
        mediationDebuggerShown++
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized()
    }

    companion object {
        @Volatile internal var instance: AppLovinSdk? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk = instance ?: AppLovinSdk().also { instance = it }
    }
}

class AppLovinSdkSettings internal constructor() {
    /**
     * Empty body: the ids are dropped, whereas the SDK registers them as test devices.
     */
    fun setTestDeviceAdvertisingIds(ids: List<String>) {}
}

object AppLovinPrivacySettings {
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE)

    @JvmStatic
    fun setHasUserConsent(value: Boolean, context: Context) = prefs(context).edit().putBoolean("consent", value).apply()

    @JvmStatic
    fun setDoNotSell(value: Boolean, context: Context) = prefs(context).edit().putBoolean("do_not_sell", value).apply()
}
