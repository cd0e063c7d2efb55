/*
 * Turns core ad events and errors into Android Bundles for the JavaScript side. jsName picks an
 * event's callback name and serialize builds its payload, with nested bundles coming from
 * serializeRevenue and serializeInitError. Enum and sealed values become lowercase strings through
 * the private mappers and the companion's error-code functions, which the instance wrappers
 * forward to. The only state is a pool-to-type map built once from the constructor's pool list,
 * and payloads look up their type there by pool id. Most optional fields are left out of the
 * bundle when null rather than stored as null.
 */
package expo.modules.applovin.applovin.bridge

import android.os.Bundle
import expo.modules.applovin.applovin.config.PoolConfig
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.ConsentStatus
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.FetchReason
import expo.modules.applovin.core.types.InitTimingStatus
import expo.modules.applovin.core.types.PoolChangeReason
import expo.modules.applovin.core.types.PoolDestroyReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.Revenue

/**
 * Keyed by pool id; if two configs share an id, associate keeps the type of the last one.
 */
internal class EventSerializer(
    pools: List<PoolConfig>,
) {
    // pool id → ad type name, derived once from the pool config.
    private val poolTypes: Map<PoolId, String> =
        pools.associate { it.id to adTypeToJs(it.type) }

    /**
     * A pool missing from the constructor's list gives an empty string, so the type key is still
     * written but blank.
     */
    private fun typeOf(pool: PoolId): String = poolTypes[pool] ?: ""

    /**
     * Forwards to the companion, so callers holding an instance and callers using the companion
     * get the same code strings.
     */
    fun initCode(e: AdError.Init): String = Companion.initCode(e)

    /**
     * This when is an expression over the sealed event type, so it must cover every subtype; a new
     * event without a branch here or in serialize fails to compile.
     */
    fun jsName(event: AdEvent): String = when (event) {
        is AdEvent.Shown -> "onAdShown"
        is AdEvent.AdBound -> "onAdBound"
        is AdEvent.Impression -> "onAdImpression"
        is AdEvent.Revenue -> "onAdRevenue"
        is AdEvent.Clicked -> "onAdClicked"
        is AdEvent.Dismissed -> "onAdDismissed"
        is AdEvent.Requested -> "onAdRequested"
        is AdEvent.PoolFetched -> "onPoolFetched"
        is AdEvent.PoolPrefetch -> "onPoolPrefetch"
        is AdEvent.PoolChanged -> "onPoolChanged"
        is AdEvent.PoolCreated -> "onPoolCreated"
        is AdEvent.PoolDestroyed -> "onPoolDestroyed"
        is AdEvent.InitStateChanged -> "onInitStateChanged"
        is AdEvent.InitFailed -> "onInitFailed"
        is AdEvent.InitTiming -> "onInitTiming"
        is AdEvent.ConsentInfo -> "onConsentInfo"
    }

    fun loadCode(e: AdError.Load): String = Companion.loadCode(e)

    /**
     * Per-ad events share the placement, pool, type and id keys, while pool and init events carry
     * their own counters and statuses. Keys mix snake_case and camelCase exactly as written, so
     * the JS reader must match each literal.
     */
    fun serialize(event: AdEvent): Bundle = when (event) {
        is AdEvent.Shown -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            putLong("request_to_shown_ms", event.requestToShownMs)
            // let writes the key only when the value is non-null, so JS sees the key missing
            // instead of null.
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }

        is AdEvent.Impression -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }

        is AdEvent.Revenue -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            // Revenue is nested as its own bundle under one key rather than flattened into this
            // one.
            putBundle("revenue", serializeRevenue(event.revenue))
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }

        is AdEvent.Clicked -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            event.hasVideo?.let { putBoolean("hasVideo", it) }
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }

        is AdEvent.Dismissed -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            putString("id", event.responseId.value)
            // Dismissed sends no aspectRatio or hasVideo, only the adapter.
            event.mediationAdapter?.let { putString("mediation_adapter", it) }
        }

        is AdEvent.Requested -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            putString("type", typeOf(event.pool))
            // responseId may be null here; putString with a null value still writes the key,
            // unlike the let pattern used elsewhere.
            putString("id", event.responseId?.value)
        }

        is AdEvent.PoolFetched -> Bundle().apply {
            putString("pool", event.pool.value)
            // Pool-level events use the key ad_type where ad-level events use type.
            putString("ad_type", typeOf(event.pool))
            putString("reason", reasonToJs(event.reason))
            putInt("attempt", event.attempt)
            putInt("requested", event.requested)
            putInt("loaded", event.loaded)
            putInt("failed", event.failed)
            putLong("duration_ms", event.durationMs)
            putString("outcome", outcomeToJs(event.outcome))
            // Same effect as the let pattern: the key is left out when there is no primary error
            // code.
            if (event.primaryErrorCode != null) putString("primary_error_code", event.primaryErrorCode)
            putInt("pool_size_before", event.poolSizeBefore)
        }

        is AdEvent.PoolPrefetch -> Bundle().apply {
            putString("pool", event.pool.value)
            putString("ad_type", typeOf(event.pool))
            putInt("requested_count", event.requestedCount)
            putInt("pool_size_now", event.poolSizeNow)
            putInt("in_flight_now", event.inFlightNow)
            putInt("triggered_loads", event.triggeredLoads)
            // Left out when no timeout is set.
            event.timeoutMs?.let { putLong("timeout_ms", it) }
        }

        is AdEvent.PoolChanged -> Bundle().apply {
            putString("pool", event.pool.value)
            putInt("size", event.size)
            putInt("target", event.target)
            putInt("pending", event.pending)
            // Each change reason maps to a snake_case string, e.g. LateImpression becomes
            // late_impression.
            putString("reason", when (event.reason) {
                PoolChangeReason.Acquired -> "acquired"
                PoolChangeReason.Returned -> "returned"
                PoolChangeReason.Expired -> "expired"
                PoolChangeReason.LateImpression -> "late_impression"
                PoolChangeReason.FetchCompleted -> "fetch_completed"
                PoolChangeReason.TargetChanged -> "target_changed"
            })
        }

        is AdEvent.PoolCreated -> Bundle().apply {
            putString("pool", event.pool.value)
            // Converts the event's own type instead of using the poolTypes lookup, so the value is
            // set even for a pool absent from the constructor's list.
            putString("type", adTypeToJs(event.type))
            putString("adUnitId", event.adUnitId.value)
            putInt("preload", event.preload)
        }

        is AdEvent.PoolDestroyed -> Bundle().apply {
            putString("pool", event.pool.value)
            putString("reason", event.reason.toJsString())
        }

        is AdEvent.InitStateChanged -> Bundle().apply {
            putString("status", event.status)
        }

        is AdEvent.InitFailed -> Bundle().apply {
            // The error is nested under the key error, with the same code and message keys that
            // serializeError gives init errors.
            putBundle("error", serializeInitError(event.error))
        }

        is AdEvent.InitTiming -> Bundle().apply {
            // Any status other than Success is reported as failed.
            putString("status", if (event.status == InitTimingStatus.Success) "success" else "failed")
            putLong("total_ms", event.totalMs)
            putLong("mobile_ads_ms", event.mobileAdsMs)
            putLong("ump_ms", event.umpMs)
            putLong("play_services_ms", event.playServicesMs)
            putBoolean("mobile_ads_preloaded", event.mobileAdsPreloaded)
            putBoolean("is_debug_session", event.isDebugSession)
            putLong("native_started_at_epoch_ms", event.nativeStartedAtEpochMs)
            event.errorCode?.let { putString("error_code", it) }
        }

        is AdEvent.ConsentInfo -> Bundle().apply {
            putString("before", event.before.toJsString())
            putString("after", event.after.toJsString())
            putInt("attempts", event.attempts)
            putBoolean("bypass", event.bypass)
            event.errorCode?.let { putString("error_code", it) }
            event.errorMessage?.let { putString("error_message", it) }
        }

        is AdEvent.AdBound -> Bundle().apply {
            putString("placement", event.placement)
            putString("pool", event.pool.value)
            // Unlike the other ad events, this uses the camelCase key responseId and sends no
            // type. hasVideo is non-null here, so it is always written.
            putString("responseId", event.responseId.value)
            event.instanceId?.let { putString("instanceId", it) }
            event.headline?.let { putString("headline", it) }
            event.body?.let { putString("body", it) }
            event.callToAction?.let { putString("callToAction", it) }
            event.advertiser?.let { putString("advertiser", it) }
            event.price?.let { putString("price", it) }
            event.store?.let { putString("store", it) }
            event.starRating?.let { putDouble("starRating", it) }
            event.aspectRatio?.let { putDouble("aspectRatio", it) }
            putBoolean("hasVideo", event.hasVideo)
        }
    }

    /**
     * Load and Show errors share the code, message, domain and nativeCode keys; Init errors
     * delegate to serializeInitError and carry only code and message.
     */
    fun serializeError(error: AdError): Bundle = when (error) {
        is AdError.Load -> Bundle().apply {
            putString("code", loadCode(error))
            putString("message", error.message)
            putString("domain", error.domain)
            putInt("nativeCode", error.nativeCode)
        }

        is AdError.Show -> Bundle().apply {
            putString("code", showCode(error))
            putString("message", error.message)
            putString("domain", error.domain)
            putInt("nativeCode", error.nativeCode)
        }

        is AdError.Init -> serializeInitError(error)
    }

    fun serializeInitError(error: AdError.Init): Bundle = Bundle().apply {
        putString("code", initCode(error))
        putString("message", error.message)
    }

    fun serializeRevenue(revenue: Revenue): Bundle = Bundle().apply {
        putDouble("value", revenue.value)
        putString("currency", revenue.currency)
        // Uses the enum constant's name lowercased, so renaming a constant changes the string JS
        // receives.
        putString("precision", revenue.precision.name.lowercase())
    }

    fun showCode(e: AdError.Show): String = Companion.showCode(e)

    /**
     * Also called from the poolTypes initializer during construction; it reads no instance state,
     * so running before the other fields are set does not matter.
     */
    private fun adTypeToJs(type: AdType): String = when (type) {
        is AdType.Native -> "native"
        is AdType.Interstitial -> "interstitial"
        is AdType.Rewarded -> "rewarded"
        is AdType.AppOpen -> "app_open"
    }

    private fun outcomeToJs(outcome: FetchOutcome): String = when (outcome) {
        FetchOutcome.FULL_FILL -> "full_fill"
        FetchOutcome.PARTIAL_FILL -> "partial_fill"
        FetchOutcome.NO_FILL -> "no_fill"
        FetchOutcome.ERROR -> "error"
    }

    private fun reasonToJs(reason: FetchReason): String = when (reason) {
        FetchReason.AUTO_REFILL -> "auto_refill"
        FetchReason.ENSURE_PRELOADED -> "ensure_preloaded"
    }

    /**
     * Extension scoped to this class; ConsentInfo uses it for both the before and after states.
     */
    private fun ConsentStatus.toJsString(): String = when (this) {
        ConsentStatus.Unknown -> "unknown"
        ConsentStatus.NotRequired -> "not_required"
        ConsentStatus.Required -> "required"
        ConsentStatus.Obtained -> "obtained"
    }

    /**
     * Used only by PoolDestroyed payloads.
     */
    private fun PoolDestroyReason.toJsString(): String = when (this) {
        PoolDestroyReason.RECONFIGURE -> "reconfigure"
        PoolDestroyReason.SHUTDOWN -> "shutdown"
    }

    /**
     * The code mappers live here so they can be called without building an EventSerializer, which
     * needs a pool list.
     */
    companion object {
        fun initCode(e: AdError.Init): String = when (e) {
            is AdError.Init.PlayServicesMissing -> "play_services_missing"
            is AdError.Init.Internal -> "internal"
        }

        /**
         * The string internal also appears among the init and show codes, so JS must read code
         * together with the kind of error.
         */
        fun loadCode(e: AdError.Load): String = when (e) {
            is AdError.Load.NoFill -> "no_fill"
            is AdError.Load.MediationNoFill -> "mediation_no_fill"
            is AdError.Load.NetworkError -> "network_error"
            is AdError.Load.InvalidRequest -> "invalid_request"
            is AdError.Load.Timeout -> "timeout"
            is AdError.Load.Internal -> "internal"
        }

        fun showCode(e: AdError.Show): String = when (e) {
            is AdError.Show.NotReady -> "not_ready"
            is AdError.Show.AdReused -> "ad_reused"
            is AdError.Show.AppNotForeground -> "app_not_foreground"
            is AdError.Show.MediationShowError -> "mediation_show_error"
            is AdError.Show.Internal -> "internal"
        }
    }
}
