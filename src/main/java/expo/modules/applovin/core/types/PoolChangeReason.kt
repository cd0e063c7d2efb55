/*
 * Six plain reasons for a pool change, as constants carrying no data.
 */
package expo.modules.applovin.core.types

enum class PoolChangeReason {
    Acquired,
    Returned,
    Expired,
    LateImpression,
    FetchCompleted,
    TargetChanged
}
