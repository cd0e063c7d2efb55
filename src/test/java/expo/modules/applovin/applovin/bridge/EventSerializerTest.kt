/*
 * Pins the JS-facing shape of every AdEvent. For each case, EventSerializer.jsName must give the
 * JS event name, and serialize must give a Bundle whose keys and values, with nested Bundles
 * turned into maps, equal the expected map. The serializer is given one pool, i of type
 * interstitial, so events for pool i carry type interstitial, and an event for a pool it was not
 * given carries an empty type.
 */
package expo.modules.applovin.applovin.bridge

import android.os.Bundle
import expo.modules.applovin.applovin.config.PoolConfig
import expo.modules.applovin.core.types.AdError
import expo.modules.applovin.core.types.AdEvent
import expo.modules.applovin.core.types.AdType
import expo.modules.applovin.core.types.AdUnitId
import expo.modules.applovin.core.types.ConsentStatus
import expo.modules.applovin.core.types.FetchOutcome
import expo.modules.applovin.core.types.FetchReason
import expo.modules.applovin.core.types.InitTimingStatus
import expo.modules.applovin.core.types.PoolChangeReason
import expo.modules.applovin.core.types.PoolDestroyReason
import expo.modules.applovin.core.types.PoolId
import expo.modules.applovin.core.types.ResponseId
import expo.modules.applovin.core.types.Revenue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The event names and Bundle keys/values that JS reads. */
@RunWith(RobolectricTestRunner::class)
class EventSerializerTest {
    /**
     * Converts nested Bundles to maps recursively, so assertEquals compares contents rather than
     * Bundle instances.
     */
    private fun Bundle.toMap(): Map<String, Any?> =
        keySet().associateWith { k -> get(k).let { if (it is Bundle) it.toMap() else it } }

    @Test
    fun everyEventHasItsJsNameAndKeys() {
        val s = EventSerializer(listOf(PoolConfig(PoolId("i"), AdType.Interstitial, AdUnitId("u"), 1)))
        val i = PoolId("i")
        val r = ResponseId("r")
        // Keys shared by the per-ad events for pool i, response r and placement pl.
        val ad = mapOf("placement" to "pl", "pool" to "i", "type" to "interstitial", "id" to "r")
        // Extra keys sent by the shown and clicked events: aspect ratio, video flag and mediation
        // adapter.
        val extras = mapOf("aspectRatio" to 1.5, "hasVideo" to true, "mediation_adapter" to "g")
        // Each Triple holds an event, its JS name and its expected body. Durations come out as
        // Long (7 becomes 7L), and precision and reasons come out as snake_case strings. Null
        // optional fields such as AdBound's body and PoolPrefetch's last argument are left out of
        // the map, while Requested keeps id as null.
        val cases = listOf(
            Triple(AdEvent.Shown(i, r, 7, "pl", 1.5, true, "g"), "onAdShown", ad + extras + ("request_to_shown_ms" to 7L)),
            Triple(AdEvent.Impression(i, r, "pl"), "onAdImpression", ad),
            Triple(
                AdEvent.Revenue(i, r, Revenue(0.5, "USD", Revenue.Precision.PUBLISHER_PROVIDED), "pl"), "onAdRevenue",
                ad + ("revenue" to mapOf("value" to 0.5, "currency" to "USD", "precision" to "publisher_provided")),
            ),
            Triple(AdEvent.Clicked(i, r, "pl", 1.5, true, "g"), "onAdClicked", ad + extras),
            Triple(AdEvent.Dismissed(PoolId("x"), r, "pl", "g"), "onAdDismissed",
                ad + mapOf("pool" to "x", "type" to "", "mediation_adapter" to "g")),
            Triple(AdEvent.Requested(i, null, "pl"), "onAdRequested", ad + ("id" to null)),
            Triple(
                AdEvent.PoolFetched(i, FetchReason.ENSURE_PRELOADED, 2, 1, 0, 1, 30, FetchOutcome.NO_FILL, "no_fill", 4),
                "onPoolFetched",
                mapOf(
                    "pool" to "i", "ad_type" to "interstitial", "reason" to "ensure_preloaded", "attempt" to 2,
                    "requested" to 1, "loaded" to 0, "failed" to 1, "duration_ms" to 30L, "outcome" to "no_fill",
                    "primary_error_code" to "no_fill", "pool_size_before" to 4,
                ),
            ),
            Triple(
                AdEvent.PoolPrefetch(i, 3, 1, 1, 1, null), "onPoolPrefetch",
                mapOf(
                    "pool" to "i", "ad_type" to "interstitial", "requested_count" to 3, "pool_size_now" to 1,
                    "in_flight_now" to 1, "triggered_loads" to 1,
                ),
            ),
            Triple(
                AdEvent.PoolChanged(i, 1, 2, 1, PoolChangeReason.LateImpression), "onPoolChanged",
                mapOf("pool" to "i", "size" to 1, "target" to 2, "pending" to 1, "reason" to "late_impression"),
            ),
            Triple(
                AdEvent.PoolCreated(PoolId("o"), AdType.AppOpen, AdUnitId("u"), 2), "onPoolCreated",
                mapOf("pool" to "o", "type" to "app_open", "adUnitId" to "u", "preload" to 2),
            ),
            Triple(
                AdEvent.PoolDestroyed(i, PoolDestroyReason.RECONFIGURE), "onPoolDestroyed",
                mapOf("pool" to "i", "reason" to "reconfigure"),
            ),
            Triple(AdEvent.InitStateChanged("ready"), "onInitStateChanged", mapOf("status" to "ready")),
            Triple(
                AdEvent.InitFailed(AdError.Init.PlayServicesMissing("m")), "onInitFailed",
                mapOf("error" to mapOf("code" to "play_services_missing", "message" to "m")),
            ),
            Triple(
                AdEvent.InitTiming(InitTimingStatus.Failed, 9, 5, 3, 1, true, false, 100, "x"), "onInitTiming",
                mapOf(
                    "status" to "failed", "total_ms" to 9L, "mobile_ads_ms" to 5L, "ump_ms" to 3L,
                    "play_services_ms" to 1L, "mobile_ads_preloaded" to true, "is_debug_session" to false,
                    "native_started_at_epoch_ms" to 100L, "error_code" to "x",
                ),
            ),
            Triple(
                AdEvent.ConsentInfo(ConsentStatus.Unknown, ConsentStatus.NotRequired, 2, false), "onConsentInfo",
                mapOf("before" to "unknown", "after" to "not_required", "attempts" to 2, "bypass" to false),
            ),
            Triple(
                AdEvent.AdBound(i, r, "h", null, "go", null, null, null, 4.5, "v1", "pl"), "onAdBound",
                mapOf(
                    "placement" to "pl", "pool" to "i", "responseId" to "r", "instanceId" to "v1", "headline" to "h",
                    "callToAction" to "go", "starRating" to 4.5, "hasVideo" to false,
                ),
            ),
        )
        for ((event, name, keys) in cases) {
            assertEquals(name, s.jsName(event))
            // The event name is the assertion message, so a failure names its case.
            assertEquals(name, keys, s.serialize(event).toMap())
        }
    }
}
