/*
 * Result that holds either a value or an AdError. Err is typed Nothing, so it fits any
 * AdOutcome<T>.
 */
package expo.modules.applovin.core.types

sealed interface AdOutcome<out T> {
    data class Ok<out T>(val value: T) : AdOutcome<T>
    data class Err(val error: AdError) : AdOutcome<Nothing>
}
