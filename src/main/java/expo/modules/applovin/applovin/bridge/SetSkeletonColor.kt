package expo.modules.applovin.applovin.bridge

/**
 * Skeleton color prop setter for [NativeAdView].
 */
internal object SetSkeletonColor : (NativeAdView, String?) -> Unit {
    /**
     * The color string, or null, is passed as given.
     */
    override fun invoke(view: NativeAdView, value: String?) = view.setSkeletonColor(value)
}
