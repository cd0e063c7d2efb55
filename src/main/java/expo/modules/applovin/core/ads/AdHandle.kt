/*
 * Contract for a loaded ad: the pool it belongs to, its load time, its response id and a destroy
 * call.
 */
package expo.modules.applovin.core.ads

import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.core.types.LoadedAt

interface AdHandle {
    val poolId: PoolId
    val loadedAt: LoadedAt
    val responseId: ResponseId
    fun destroy()
}
