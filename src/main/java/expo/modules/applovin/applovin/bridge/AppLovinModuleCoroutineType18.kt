package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the [KType] `String` on demand.
 */
internal object AppLovinModuleCoroutineType18 : () -> KType {
    /**
     * Non-nullable; typeOf keeps nullability, so this differs from typeOf<String?>().
     */
    override fun invoke(): KType = typeOf<String>()
}
