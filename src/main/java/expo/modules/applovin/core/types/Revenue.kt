package expo.modules.applovin.core.types

/**
 * Revenue amount with its currency and precision.
 */
data class Revenue(
    val value: Double,
    val currency: String,
    val precision: Precision
) {
    enum class Precision { UNKNOWN, ESTIMATED, PUBLISHER_PROVIDED, PRECISE }
}
