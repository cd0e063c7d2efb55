package expo.modules.applovin.applovin.bridge

/**
 * `placement` prop setter for [NativeAdView].
 */
internal object SetPlacement : (NativeAdView, String?) -> Unit {
    /**
     * A null placement from JS reaches the view unchanged.
     */
    override fun invoke(view: NativeAdView, value: String?) = view.setPlacement(value)
}
