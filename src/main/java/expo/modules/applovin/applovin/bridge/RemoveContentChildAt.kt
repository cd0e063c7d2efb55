package expo.modules.applovin.applovin.bridge

import android.view.ViewGroup

class RemoveContentChildAt : Function2<ViewGroup, Int, Unit> {
    override fun invoke(p1: ViewGroup, p2: Int) {
        // Removes by content index; the parent must be a NativeAdView or the cast throws.
        return (p1 as NativeAdView).removeContentChildAt(p2)
    }
}
