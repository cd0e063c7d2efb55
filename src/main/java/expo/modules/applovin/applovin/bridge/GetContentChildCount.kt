/*
 * Reports a NativeAdView parent's content child count; other parent types throw
 * ClassCastException.
 */
package expo.modules.applovin.applovin.bridge

import android.view.ViewGroup

class GetContentChildCount : Function1<ViewGroup, Int> {
    override fun invoke(parent: ViewGroup): Int {
        return (parent as NativeAdView).contentChildCount()
    }
}
