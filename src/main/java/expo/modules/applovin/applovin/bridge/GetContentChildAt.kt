/*
 * Returns a NativeAdView parent's content child at an index; other parents throw
 * ClassCastException.
 */
package expo.modules.applovin.applovin.bridge

import android.view.View
import android.view.ViewGroup

class GetContentChildAt : Function2<ViewGroup, Int, View> {
    override fun invoke(parent: ViewGroup, index: Int): View {
        return (parent as NativeAdView).contentChildAt(index)
    }
}
