package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the [KType] `Int` on demand.
 */
internal object AppLovinModuleAsyncType2 : () -> KType {
    /**
     * Non-nullable Int; typeOf<Int?>() would give a different KType.
     */
    override fun invoke(): KType = typeOf<Int>()
}
