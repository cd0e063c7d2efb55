package com.yandex.mobile.ads.common

/**
 * The AdTheme class represents the two modes for the display of ads: Light Mode and Dark Mode.
 */
enum class AdTheme {
    /**
     * Denotes light theme.
     */
    LIGHT {
        override val value: String
            get() = "light"
    },

    /**
     * Denotes dark theme.
     */
    DARK {
        override val value: String
            get() = "dark"
    };

    /**
     * Each constant returns a fixed lowercase literal, so value differs from the constant's name.
     */
    abstract val value: String
}
