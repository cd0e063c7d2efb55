package expo.modules.applovin.core.types

internal enum class PoolDestroyReason {
    RECONFIGURE,

    SHUTDOWN
}
