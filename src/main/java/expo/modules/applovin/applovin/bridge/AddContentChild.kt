/*
 * Inserts a child at an index through NativeAdView's content methods; any other parent type throws
 * ClassCastException.
 */
package expo.modules.applovin.applovin.bridge

import android.view.View
import android.view.ViewGroup

class AddContentChild : Function3<ViewGroup, View, Int, Unit> {
    override fun invoke(parent: ViewGroup, child: View, index: Int) {
        (parent as NativeAdView).addContentChild(child, index)
    }
}
