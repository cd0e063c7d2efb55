package expo.modules.applovin.applovin.bridge

import android.view.View
import android.view.ViewGroup

class RemoveContentChild(val body: Function2<ViewGroup, View, Unit>) : Function2<ViewGroup, View, Unit> {
    override fun invoke(p1: ViewGroup, p2: View) {
        // Unlike its siblings, this does no cast; removal behaviour comes entirely from body.
        return body(p1, p2)
    }
}
