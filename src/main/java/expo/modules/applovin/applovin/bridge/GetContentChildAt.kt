package expo.modules.applovin.applovin.bridge

import android.view.View
import android.view.ViewGroup

class GetContentChildAt : Function2<ViewGroup, Int, View> {
    override fun invoke(p1: ViewGroup, p2: Int): View {
        // Indexes NativeAdView's content children; any other parent throws ClassCastException.
        return (p1 as NativeAdView).contentChildAt(p2)
    }
}
