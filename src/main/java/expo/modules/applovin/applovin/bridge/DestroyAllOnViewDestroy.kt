/*
 * Calls destroyAll on a view; any non-NativeAdView argument throws ClassCastException.
 */
package expo.modules.applovin.applovin.bridge

import android.view.View

class DestroyAllOnViewDestroy() : Function1<View, Unit> {
    override fun invoke(view: View) {
        (view as NativeAdView).destroyAll()
    }
}
