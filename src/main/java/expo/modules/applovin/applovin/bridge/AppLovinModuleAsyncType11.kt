package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the [KType] `List<Map<String, Any>>` on demand.
 */
internal object AppLovinModuleAsyncType11 : () -> KType {
    /**
     * typeOf keeps the type arguments, which List::class would erase.
     */
    override fun invoke(): KType = typeOf<List<Map<String, Any>>>()
}
