/*
 * Returns NativeAdView's reflected KType, built with typeOf, as a no-argument function.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NativeAdViewType : () -> KType {
    override fun invoke(): KType = typeOf<NativeAdView>()
}
