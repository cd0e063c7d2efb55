/*
 * Turns AdOutcome results into plain values for the bridge and throws AdCodedException with the
 * carried error on failure.
 */
package expo.modules.applovin.applovin.bridge

import expo.modules.applovin.core.types.AdOutcome

// Распаковывает AdOutcome: Ok → transform(value), Err → AdCodedException.
object OutcomeSerializer {

  fun <T, R : Any> unwrap(outcome: AdOutcome<T>, transform: (T) -> R): R =
    when (outcome) {
      is AdOutcome.Ok -> transform(outcome.value)
      is AdOutcome.Err -> throw AdCodedException(outcome.error)
    }

  /**
   * Uses the identity transform; T : Any satisfies the R : Any bound.
   */
  fun <T : Any> unwrap(outcome: AdOutcome<T>): T {
    return unwrap(outcome) { it }
  }
}
