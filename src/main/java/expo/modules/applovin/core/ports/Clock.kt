/*
 * Time source that returns the current instant as a LoadedAt.
 */
package expo.modules.applovin.core.ports

import expo.modules.applovin.core.types.LoadedAt

interface Clock {
    fun now(): LoadedAt
}
