/*
 * Contract a pool calls to fetch one ad per load job.
 */
package expo.modules.applovin.core.pool

import expo.modules.applovin.core.ads.AdHandle

/**
 * One fetch attempt into an ad SDK. [SimplePool] calls [load] once per load job; a failure is
 * thrown (e.g. [AdLoadException]) and the pool handles the backoff.
 */
interface SingleLoader<H : AdHandle> {
    suspend fun load(): H
}
