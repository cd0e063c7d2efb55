/*
 * Adapts a (ViewGroup, View) lambda to a named function type, while the companion forwards child
 * removal to NativeAdView.removeContentChild for callers expecting a (NativeAdView, View)
 * callback.
 */
package expo.modules.applovin.applovin.bridge

import android.view.View
import android.view.ViewGroup

class RemoveContentChild(val body: Function2<ViewGroup, View, Unit>) : Function2<ViewGroup, View, Unit> {
    override fun invoke(parent: ViewGroup, child: View) {
        return body(parent, child)
    }

    /**
     * Removes [child] from the [NativeAdView]'s content.
     */
    internal companion object : (NativeAdView, View) -> Unit {
        override fun invoke(parent: NativeAdView, child: View) = parent.removeContentChild(child)
    }
}
