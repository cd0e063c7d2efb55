package com.yandex.mobile.ads.common

import com.monetization.ads.utils.api.ApiExternal
import yads.SdkComponents

/**
 * Controls the sound of ad playback.
 */
object AdVolumeController {
    /**
     * Allows you to control whether the sound is played during ad playback.
     *
     * @param muted `true` - sound is turned off, `false` - sound is turned on.
     */
    @ApiExternal
    fun setMuted(muted: Boolean) {
        val volumeSettings = SdkComponents.instance.getVolumeSettings()
        // Both setters write under the same lock object taken from the settings instance.
        synchronized(volumeSettings.lock) {
            volumeSettings.muted = muted
        }
    }

    /**
     * Allows you to control the sound volume when the ad sound is playing.
     *
     * @param volume Sound volume from `0.0` to `1.0`
     */
    @ApiExternal
    fun setVolume(volume: Float) {
        val volumeSettings = SdkComponents.instance.getVolumeSettings()
        // NaN volume is ignored
        if (volume.isNaN()) {
            return
        }
        synchronized(volumeSettings.lock) {
            // Out-of-range input is clamped rather than rejected: 1.5 becomes 1.0, -0.2 becomes
            // 0.0.
            volumeSettings.volume = volume.coerceIn(0.0f, 1.0f)
        }
    }
}
