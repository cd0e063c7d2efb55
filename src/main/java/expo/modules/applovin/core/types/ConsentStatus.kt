package expo.modules.applovin.core.types

internal enum class ConsentStatus {
    Unknown,
    NotRequired,
    Required,
    Obtained
}
