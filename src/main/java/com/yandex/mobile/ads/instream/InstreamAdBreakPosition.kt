package com.yandex.mobile.ads.instream

import com.monetization.ads.utils.api.ApiExternal

/**
 * Describes the position of ad block.
 *
 * @param positionType Position type.
 * @param value Position value in the units given by [positionType].
 */
@ApiExternal
class InstreamAdBreakPosition(
    val positionType: Type,
    val value: Long
) {

    /**
     * Ad break position type.
     */
    @ApiExternal
    enum class Type {

        /**
         * If you want to calculate the ad break position relative to the percentage of content
         * played.
         */
        PERCENTS,

        /**
         * If you want to calculate the ad break position relative to the duration
         * of content in milliseconds.
         */
        MILLISECONDS,

        /**
         * Whatever the type, value is stored unchecked, including negative numbers.
         */
        POSITION
    }
}
