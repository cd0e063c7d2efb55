package expo.modules.applovin.applovin.bridge

/**
 * `pool` prop setter for [NativeAdView].
 */
internal object SetPool : (NativeAdView, String?) -> Unit {
    /**
     * A null pool from JS is passed to the view unchanged.
     */
    override fun invoke(view: NativeAdView, value: String?) = view.setPool(value)
}
