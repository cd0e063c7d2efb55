/*
 * Acts as a no-argument function returning the reflected non-null String KType.
 */
package expo.modules.applovin.applovin.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeCoroutine3 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
