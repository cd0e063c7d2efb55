/*
 * Returns the KType of String?, marking the described value as optional.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PropStringType4 : () -> KType {
    override fun invoke(): KType = typeOf<String?>()
}
