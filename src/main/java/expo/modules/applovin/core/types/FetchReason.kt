package expo.modules.applovin.core.types

    /** Why a fetch was triggered. */
    enum class FetchReason {
        AUTO_REFILL,
        ENSURE_PRELOADED
    }
