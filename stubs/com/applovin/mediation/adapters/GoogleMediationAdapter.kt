// Stand-in for the AppLovin MAX Google mediation adapter (not served by any reachable registry),
// written from this project's callers: holds the GMA native ad it loaded and forwards that ad's
// clicks and impression to the MAX native loader.
package com.applovin.mediation.adapters

import com.google.android.gms.ads.nativead.NativeAd

internal class GoogleMediationAdapter(
    private val nativeAd: NativeAd,
    onClicked: () -> Unit,
    onImpression: () -> Unit,
) {
    /**
     * Only wires callbacks; the real adapter also loads the ads itself.
     */
    init {
        nativeAd.onClicked = onClicked
        nativeAd.onImpression = onImpression
    }
}
