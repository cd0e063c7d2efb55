package expo.modules.applovin.core.types

internal enum class PoolChangeReason {
    Acquired,
    Returned,
    Expired,
    LateImpression,
    FetchCompleted,
    TargetChanged
}
