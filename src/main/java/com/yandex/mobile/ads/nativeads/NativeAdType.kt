package com.yandex.mobile.ads.nativeads

/**
 * This class contains constants for working with native ad types.
 */
enum class NativeAdType {
    /**
     * Denotes a content ad.
     */
    CONTENT {
        override val value: String
            get() = "content"
    },

    /**
     * Denotes an app install ad.
     */
    APP_INSTALL {
        // This constant's value is "app", not a lowercase form of its name.
        override val value: String
            get() = "app"
    },

    /**
     * Denotes a media ad
     */
    MEDIA {
        override val value: String
            get() = "media"
    };

    /**
     * Unique string representation of native ad type.
     */
    abstract val value: String
}
