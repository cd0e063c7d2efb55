package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the [KType] `Boolean?` on demand.
 */
internal object AppLovinModuleAsyncType8 : () -> KType {
    /**
     * Marked nullable, so it differs from the KType of plain Boolean.
     */
    override fun invoke(): KType = typeOf<Boolean?>()
}
