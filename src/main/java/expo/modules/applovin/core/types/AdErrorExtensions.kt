/*
 * Maps each load error kind to a fixed snake_case string. The when has no else branch, so a new
 * kind needs its own case here.
 */
package expo.modules.applovin.core.types

fun AdError.Load.code(): String =
    when (this) {
        is AdError.Load.NoFill -> "no_fill"
        is AdError.Load.MediationNoFill -> "mediation_no_fill"
        is AdError.Load.NetworkError -> "network_error"
        is AdError.Load.InvalidRequest -> "invalid_request"
        is AdError.Load.Timeout -> "timeout"
        is AdError.Load.Internal -> "internal"
    }
