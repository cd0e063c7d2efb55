/*
 * Helpers for chaining AdOutcome results.
 */
package expo.modules.applovin.core.types

/**
 * transform runs only on Ok; an Err passes through unchanged.
 */
inline fun <T, R> AdOutcome<T>.map(transform: (T) -> R): AdOutcome<R> = when (this) {
    is AdOutcome.Ok -> AdOutcome.Ok(transform(value))
    is AdOutcome.Err -> this
}

/**
 * Runs block only for Err and returns the same outcome, so calls can be chained.
 */
inline fun <T> AdOutcome<T>.onErr(block: (AdError) -> Unit): AdOutcome<T> {
    if (this is AdOutcome.Err) block(error)
    return this
}
