/*
 * Models ad failures as a closed hierarchy split by phase: initialization, loading and showing.
 * Each phase is a sealed interface whose data-class cases share its properties, so a `when` over
 * one phase needs no else branch. Init cases carry only a message; Load and Show cases add a
 * domain and an integer code.
 */
package expo.modules.applovin.core.types

/**
 * Being sealed, AdError itself can be matched exhaustively over Init, Load and Show.
 */
sealed interface AdError {
  sealed interface Init : AdError {
    val message: String

    data class PlayServicesMissing(override val message: String) : Init

    data class Internal(override val message: String) : Init
  }

  sealed interface Load : AdError {
    val message: String
    val domain: String
    val nativeCode: Int

    /**
     * All Load cases have identical fields, yet data-class equality includes the class, so NoFill
     * and Timeout with equal values are never equal.
     */
    data class NoFill(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Load

    data class MediationNoFill(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Load

    data class NetworkError(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Load

    data class InvalidRequest(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Load

    data class Timeout(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Load

    data class Internal(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Load
  }

  sealed interface Show : AdError {
    val message: String
    val domain: String
    val nativeCode: Int

    data class NotReady(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Show

    data class AdReused(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Show

    data class AppNotForeground(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Show

    data class MediationShowError(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Show

    /**
     * Init, Load and Show each declare their own Internal, so an unqualified Internal name is
     * ambiguous outside its phase.
     */
    data class Internal(
      override val message: String,
      override val domain: String,
      override val nativeCode: Int,
    ) : Show
  }
}
