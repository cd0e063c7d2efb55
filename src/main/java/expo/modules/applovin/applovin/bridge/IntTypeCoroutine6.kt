/*
 * Acts as a no-argument function returning the reflected non-null Int KType.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeCoroutine6 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Int>()
    }
}
