// Stand-in for the Expo / React Native host (not available here): loads one module, runs its
// recorded definition (lifecycle, JS calls, views) and collects the events it sends, for the example
// and the tests. Written from this project's callers; everything runs on the main looper.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.GroupViewBuilder
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlin.reflect.KClass

class HostStandIn(context: Context) {
    private val sent = mutableListOf<Pair<String, Bundle?>>()

    /** Every `sendEvent` so far, in order. */
    val events: List<Pair<String, Bundle?>>
        get() = synchronized(sent) { sent.toList() }

    @Volatile
    var onEvent: ((String, Bundle?) -> Unit)? = null

    /** Its `currentActivity` is the host's Activity; [enterForeground] sets it as Expo does. */
    val appContext = AppContext(context) { name, body ->
        synchronized(sent) { sent += name to body }
        onEvent?.invoke(name, body)
    }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    lateinit var definition: ModuleDefinitionData
        private set

    fun load(className: String): Module =
        load(Class.forName(className).getDeclaredConstructor().newInstance() as Module)

    fun load(module: Module): Module {
        module.appContext = appContext
        definition = module.definition()
        return module
    }

    fun create() = definition.onCreate.forEach { it() }
    fun destroy() = definition.onDestroy.forEach { it() }

    /** [activity] enters the foreground, as Expo plays it: it becomes `currentActivity`, then the module's blocks run. */
    fun enterForeground(activity: Activity) {
        appContext.currentActivity = activity
        definition.onActivityEntersForeground.forEach { it() }
    }

    /** An AsyncFunction: runs on the main thread; a throw (CodedException keeps its code) fails the Deferred. */
    fun call(name: String, vararg args: Any?): Deferred<Any?> {
        val f = requireNotNull(definition.asyncFunctions[name]) { "no AsyncFunction $name" }
        // Every AsyncFunction runs on the main thread here, whereas Expo runs plain AsyncFunctions
        // on its own background queue unless told to use the main one.
        return scope.async { f.body(args) }
    }

    /** A Function: runs right away on the caller's thread. */
    fun callSync(name: String, vararg args: Any?): Any? =
        requireNotNull(definition.functions[name]) { "no Function $name" }.body(args)

    @Suppress("UNCHECKED_CAST")
    private fun <V : View> viewDef(view: KClass<out V>) =
        requireNotNull(definition.views[view]) { "no View(${view.simpleName})" } as ViewDefinitionBuilder<V>

    @Suppress("UNCHECKED_CAST")
    private fun group(parent: ViewGroup) = viewDef(parent::class).group as GroupViewBuilder<ViewGroup>

    fun <V : View> createView(viewClass: KClass<V>, context: Context): V {
        viewDef(viewClass)
        return viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
    }

    fun <V : View> setProp(view: V, name: String, value: Any?) =
        requireNotNull(viewDef(view::class).props[name]) { "no Prop $name" }(view, value)

    fun destroyView(view: View) = viewDef(view::class).onViewDestroys?.invoke(view)

    fun addChild(parent: ViewGroup, child: View, index: Int) = group(parent).addChildView!!(parent, child, index)
    fun removeChild(parent: ViewGroup, child: View) = group(parent).removeChildView!!(parent, child)
    fun removeChildAt(parent: ViewGroup, index: Int) = group(parent).removeChildViewAt!!(parent, index)
    fun childCount(parent: ViewGroup): Int = group(parent).getChildCount!!(parent)
    fun childAt(parent: ViewGroup, index: Int): View? = group(parent).getChildViewAt!!(parent, index)
}
