package expo.modules.applovin.core.types

internal enum class InitTimingStatus {
    Success,
    Failed
}
