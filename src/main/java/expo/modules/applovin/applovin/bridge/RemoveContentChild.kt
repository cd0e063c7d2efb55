package expo.modules.applovin.applovin.bridge

import android.view.View

/**
 * Removes [child] from the [NativeAdView]'s content.
 */
internal object RemoveContentChild : (NativeAdView, View) -> Unit {
    /**
     * The view decides how to remove the child from its content.
     */
    override fun invoke(parent: NativeAdView, child: View) = parent.removeContentChild(child)
}
