/*
 * Acts as a no-argument function returning the nullable Long KType, nullability marked.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object LongTypeCoroutine7 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Long?>()
    }
}
