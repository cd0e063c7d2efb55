/*
 * Checks that AdVolumeController writes through to the volume settings held by SdkComponents: the
 * muted flag follows setMuted, setVolume clamps to 0..1 (1.5 gives 1.0, -0.2 gives 0.0), and NaN
 * keeps the last volume.
 */
package com.yandex.mobile.ads.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import yads.SdkComponents

class AdVolumeControllerTest {
    /**
     * A getter, so every read goes to SdkComponents.instance again rather than holding the
     * settings fetched once at construction.
     */
    private val settings get() = SdkComponents.instance.getVolumeSettings()

    @Test
    fun mutesAndUnmutes() {
        AdVolumeController.setMuted(true)
        assertTrue(settings.muted)
        AdVolumeController.setMuted(false)
        assertFalse(settings.muted)
    }

    @Test
    fun volumeIsClampedToUnitRange() {
        AdVolumeController.setVolume(0.4f)
        assertEquals(0.4f, settings.volume, 0f)
        AdVolumeController.setVolume(1.5f)
        assertEquals(1.0f, settings.volume, 0f)
        AdVolumeController.setVolume(-0.2f)
        assertEquals(0.0f, settings.volume, 0f)
    }

    @Test
    fun nanVolumeIsIgnored() {
        // A known value is set first, so the NaN check does not depend on what earlier tests left
        // in the shared settings.
        AdVolumeController.setVolume(0.3f)
        AdVolumeController.setVolume(Float.NaN)
        assertEquals(0.3f, settings.volume, 0f)
    }
}
