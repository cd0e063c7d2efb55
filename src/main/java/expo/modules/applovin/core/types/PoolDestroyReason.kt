/*
 * Two destroy reasons, RECONFIGURE and SHUTDOWN, as plain constants carrying no data.
 */
package expo.modules.applovin.core.types

enum class PoolDestroyReason {
    RECONFIGURE,

    SHUTDOWN
}
