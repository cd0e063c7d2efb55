/*
 * Supplies AdsConfigDto's reflected KType lazily; each call to invoke returns it through typeOf.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.applovin.config.AdsConfigDto
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the [KType] `AdsConfigDto` on demand.
 */
internal object AppLovinModuleCoroutineType1 : () -> KType {
    override fun invoke(): KType = typeOf<AdsConfigDto>()
}
