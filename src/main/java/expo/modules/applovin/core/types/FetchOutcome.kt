package expo.modules.applovin.core.types

/** Top-level outcome of a fetch. */
enum class FetchOutcome {
    FULL_FILL,

    PARTIAL_FILL,

    NO_FILL,

    ERROR
}
