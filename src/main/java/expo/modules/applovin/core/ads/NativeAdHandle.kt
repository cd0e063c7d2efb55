/*
 * Contract for native ads taken from a pool and bound to asset views.
 */
package expo.modules.applovin.core.ads

/** A loaded native ad that a view binds and later releases. */
interface NativeAdHandle : AdHandle {
    val hadImpression: Boolean
    var placement: String?
    fun bindTo(binding: NativeAssetBinding)
}

/** The asset views that a native handle is bound to. */
interface NativeAssetBinding
