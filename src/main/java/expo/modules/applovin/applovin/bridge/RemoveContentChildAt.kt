/*
 * Removes a NativeAdView parent's content child at an index; other parents throw
 * ClassCastException.
 */
package expo.modules.applovin.applovin.bridge

import android.view.ViewGroup

class RemoveContentChildAt : Function2<ViewGroup, Int, Unit> {
    override fun invoke(parent: ViewGroup, index: Int) {
        return (parent as NativeAdView).removeContentChildAt(index)
    }
}
