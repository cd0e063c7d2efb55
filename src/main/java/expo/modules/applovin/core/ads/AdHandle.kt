package expo.modules.applovin.core.ads

import expo.modules.applovin.core.types.ResponseId
import l8.i_2

/**
 * loadedAt is filled from Clock.now() when a load succeeds.
 */
interface AdHandle {
    val poolId: String
    val loadedAt: i_2
    val responseId: ResponseId
    fun destroy()
}
