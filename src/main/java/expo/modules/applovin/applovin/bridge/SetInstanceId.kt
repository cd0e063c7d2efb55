package expo.modules.applovin.applovin.bridge

/**
 * `instanceId` prop setter for [NativeAdView].
 */
internal object SetInstanceId : (NativeAdView, String?) -> Unit {
    /**
     * A null instanceId from JS reaches the view unchanged.
     */
    override fun invoke(view: NativeAdView, value: String?) = view.setInstanceId(value)
}
