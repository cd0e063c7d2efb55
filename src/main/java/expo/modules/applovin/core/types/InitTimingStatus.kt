/*
 * Two-valued timing outcome, Success or Failed, with no error detail attached.
 */
package expo.modules.applovin.core.types

enum class InitTimingStatus {
    Success,
    Failed
}
