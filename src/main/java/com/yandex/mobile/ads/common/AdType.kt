/*
 * Enumerates six ad formats as plain constants with no attached values.
 */
package com.yandex.mobile.ads.common

enum class AdType {

    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    APP_OPEN_AD,
    RETAIL_MEDIA,
}
