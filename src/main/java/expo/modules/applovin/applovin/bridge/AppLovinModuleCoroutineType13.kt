package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the [KType] `String?` on demand.
 */
internal object AppLovinModuleCoroutineType13 : () -> KType {
    /**
     * Marked nullable, so it differs from the KType of plain String.
     */
    override fun invoke(): KType = typeOf<String?>()
}
