/*
 * Defines the closed set of payloads the engine emits, as a sealed interface of immutable data
 * classes, so a `when` over AdEvent can list every variant without an else branch. Each variant is
 * a plain value with no behaviour or shared state; data classes give structural equality, copy and
 * toString. Most variants carry a PoolId, and the ad-lifecycle ones add optional creative metadata
 * that defaults to null, so callers pass only what they have.
 */
package expo.modules.applovin.core.types

/**
 * Discriminated union of typed events emitted by the engine.
 */
sealed interface AdEvent {
    /**
     * The status is a free-form String rather than an enum, so consumers must match it by exact
     * text.
     */
    data class InitStateChanged(val status: String) : AdEvent

    /**
     * errorCode is nullable, so a timing event can be built without any error code attached.
     */
    data class InitTiming(
        val status: InitTimingStatus,
        val totalMs: Long,
        val mobileAdsMs: Long,
        val umpMs: Long,
        val playServicesMs: Long,
        val mobileAdsPreloaded: Boolean,
        val isDebugSession: Boolean,
        val nativeStartedAtEpochMs: Long,
        val errorCode: String?
    ) : AdEvent

    data class InitFailed(val error: AdError.Init) : AdEvent

    /**
     * The class does no range check on preload, so zero or negative values pass through unchanged.
     */
    data class PoolCreated(val pool: PoolId, val type: AdType, val adUnitId: AdUnitId, val preload: Int) : AdEvent

    data class PoolDestroyed(val pool: PoolId, val reason: PoolDestroyReason) : AdEvent

    /**
     * size, target and pending are independent Ints, and nothing here enforces any relation
     * between them.
     */
    data class PoolChanged(
        val pool: PoolId,
        val size: Int,
        val target: Int,
        val pending: Int,
        val reason: PoolChangeReason
    ) : AdEvent

    /** Snapshot of a single pool fetch attempt. */
    data class PoolFetched(
        val pool: PoolId,
        val reason: FetchReason,
        val attempt: Int,
        val requested: Int,
        val loaded: Int,
        val failed: Int,
        val durationMs: Long,
        val outcome: FetchOutcome,
        val primaryErrorCode: String?,
        val poolSizeBefore: Int
    ) : AdEvent

    /**
     * Unlike the later ad variants, responseId is nullable here, so this event can be built
     * without a response id.
     */
    data class Requested(
        val pool: PoolId,
        val responseId: ResponseId?,
        val placement: String? = null
    ) : AdEvent

    data class Dismissed(
        val pool: PoolId,
        val responseId: ResponseId,
        val placement: String? = null,
        val mediationAdapter: String? = null
    ) : AdEvent

    /**
     * Impression and Clicked have identical fields, so only the variant type tells them apart.
     */
    data class Impression(
        val pool: PoolId,
        val responseId: ResponseId,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null
    ) : AdEvent

    data class Clicked(
        val pool: PoolId,
        val responseId: ResponseId,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null
    ) : AdEvent

    /**
     * The nested class is itself named Revenue, so the bare name would resolve to AdEvent.Revenue
     * and the field needs the fully qualified core type.
     */
    data class Revenue(
        val pool: PoolId,
        val responseId: ResponseId,
        val revenue: expo.modules.applovin.core.types.Revenue,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null
    ) : AdEvent

    /**
     * requestToShownMs defaults to 0, so an omitted value looks the same as a measured zero.
     */
    data class Shown(
        val pool: PoolId,
        val responseId: ResponseId,
        val requestToShownMs: Long = 0,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean? = null,
        val mediationAdapter: String? = null
    ) : AdEvent

    /** UMP consent flow outcome */
    data class ConsentInfo(
        val before: ConsentStatus,
        val after: ConsentStatus,
        val attempts: Int,
        val bypass: Boolean,
        val errorCode: String? = null,
        val errorMessage: String? = null
    ) : AdEvent

    /** Successful native ad bind; carries the resolved asset set + creative metadata. */
    data class AdBound(
        val pool: PoolId,
        val responseId: ResponseId,
        val headline: String?,
        val body: String?,
        val callToAction: String?,
        val advertiser: String?,
        val price: String?,
        val store: String?,
        val starRating: Double?,
        val instanceId: String? = null,
        val placement: String? = null,
        val aspectRatio: Double? = null,
        val hasVideo: Boolean = false
    ) : AdEvent

    /** Snapshot of a pool prefetch decision. */
    data class PoolPrefetch(
        val pool: PoolId,
        val requestedCount: Int,
        val poolSizeNow: Int,
        val inFlightNow: Int,
        val triggeredLoads: Int,
        val timeoutMs: Long?
    ) : AdEvent
}
