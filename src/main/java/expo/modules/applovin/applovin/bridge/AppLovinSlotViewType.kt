/*
 * Returns AppLovinSlotView's reflected KType, built with typeOf, as a no-argument function.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AppLovinSlotViewType : () -> KType {
    override fun invoke(): KType = typeOf<AppLovinSlotView>()
}
