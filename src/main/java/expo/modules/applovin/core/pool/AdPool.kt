/*
 * Contract for a pool of preloaded ad handles. Callers take a handle, or get null, and return
 * unused ones. They can also wait for preloading and report foreground, background and network
 * changes.
 */
package expo.modules.applovin.core.pool

import expo.modules.applovin.core.ads.AdHandle
import expo.modules.applovin.core.types.ResponseId
import kotlinx.coroutines.flow.StateFlow

interface AdPool<H : AdHandle> {
    val isReady: StateFlow<Boolean>
    fun take(): H?
    fun returnAlive(handle: H)
    suspend fun ensurePreloaded(count: Int, timeoutMs: Long?): Unit
    fun onForeground()
    fun onBackground()
    fun onNetworkOnline()
    fun fetchOnDemand()
    fun refill()
    fun evictAndRefill(responseId: ResponseId)
    fun destroy()
}
