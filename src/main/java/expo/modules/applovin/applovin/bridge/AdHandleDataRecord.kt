package expo.modules.applovin.applovin.bridge

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Data carrier for the ad data snapshot returned with a handle.
 */
data class AdHandleDataRecord(
    @Field val responseId: String,
    @Field val headline: String? = null,
    @Field val body: String? = null,
    @Field val callToAction: String? = null,
    @Field val advertiser: String? = null,
    @Field val price: String? = null,
    @Field val store: String? = null,
    @Field val starRating: Double? = null,
    @Field val aspectRatio: Double? = null,
    @Field val hasVideo: Boolean = false,
) : Record
