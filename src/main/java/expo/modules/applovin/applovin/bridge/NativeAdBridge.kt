/*
 * Reads a bound AppLovin native ad handle into an AdHandleDataRecord for the JS side; unbinding
 * needs no work.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.applovin.handles.AppLovinNativeAdHandle

internal object NativeAdBridge {

    private const val TAG = "ExpoAdmob.AppLovinBridge"

    /** No-op on the AppLovin side. */
    fun unbind() {}

    fun serialize(handle: AppLovinNativeAdHandle): AdHandleDataRecord {
        // Any failure reading the native ad yields null, leaving the text fields null while the
        // handle's own values still fill.
        val ad = runCatching { handle.maxAd.nativeAd }.getOrNull()
        return AdHandleDataRecord(
            handle.responseId.value,
            ad?.title,
            ad?.body,
            ad?.callToAction,
            ad?.advertiser,
            null,
            null,
            handle.starRating,
            handle.mediaAspectRatio,
            false,
        )
    }

}
