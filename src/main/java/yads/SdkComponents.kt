/*
 * Keeps one VolumeSettings for the process in SdkComponents.instance; every caller reads and
 * writes that same object.
 */
package yads

/**
 * Process-wide holder of the ads components.
 */
class SdkComponents private constructor() {
    private val volumeSettings = VolumeSettings()

    fun getVolumeSettings(): VolumeSettings = volumeSettings

    companion object {
        @JvmField
        val instance = SdkComponents()
    }
}

/**
 * Sound settings of ad playback; written under [lock].
 */
class VolumeSettings {
    val lock = Any()
    var muted = false
    var volume = 1.0f
}
