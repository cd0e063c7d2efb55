// Stand-in for the Expo modules core host (not served by any reachable registry): the native view
// base class and the view-definition DSL, written from this project's callers.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/**
 * The appContext argument is dropped, whereas Expo's ExpoView keeps it as a property the view can
 * use.
 */
open class ExpoView(context: Context, appContext: AppContext) : LinearLayout(context)

/** What `View(KClass) { ... }` records: the host applies props and group calls through it. */
class ViewDefinitionBuilder<V : View> {
    var onViewDestroys: ((V) -> Unit)? = null
    val props = linkedMapOf<String, (V, Any?) -> Unit>()
    var group: GroupViewBuilder<*>? = null

    fun OnViewDestroys(body: (V) -> Unit) {
        onViewDestroys = body
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Prop(name: String, body: (V, T) -> Unit) {
        props[name] = { view, value -> body(view, value as T) }
    }

    fun <T : ViewGroup> GroupView(block: GroupViewBuilder<T>.() -> Unit) {
        group = GroupViewBuilder<T>().apply(block)
    }
}

class GroupViewBuilder<T : ViewGroup> {
    var addChildView: ((T, View, Int) -> Unit)? = null
    var getChildCount: ((T) -> Int)? = null
    var getChildViewAt: ((T, Int) -> View?)? = null
    var removeChildViewAt: ((T, Int) -> Unit)? = null
    var removeChildView: ((T, View) -> Unit)? = null

    fun AddChildView(body: (parent: T, child: View, index: Int) -> Unit) { addChildView = body }
    fun GetChildCount(body: (parent: T) -> Int) { getChildCount = body }
    fun GetChildViewAt(body: (parent: T, index: Int) -> View?) { getChildViewAt = body }
    fun RemoveChildViewAt(body: (parent: T, index: Int) -> Unit) { removeChildViewAt = body }
    fun RemoveChildView(body: (parent: T, child: View) -> Unit) { removeChildView = body }
}
