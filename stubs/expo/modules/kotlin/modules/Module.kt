// Stand-in for the Expo modules core host (not served by any reachable registry): the module base
// class and the module-definition DSL, written from this project's callers. The definition only
// records what the module declares; [expo.modules.kotlin.HostStandIn] plays the host's part.
package expo.modules.kotlin.modules

import android.os.Bundle
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

abstract class Module {
    /** Attached by the host before [definition] runs. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Bundle?) = appContext.sendEvent(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData = ModuleDefinitionData().apply(block)

/** An AsyncFunction as recorded: [body] takes the JS arguments in order (missing trailing ones are null). */
class AsyncFunctionRecord(val body: suspend (Array<out Any?>) -> Any?)

class FunctionRecord(val body: (Array<out Any?>) -> Any?)

/**
 * An unchecked cast, so a wrong-typed argument fails only where the body uses it, whereas Expo
 * converts and checks each argument before the body runs.
 */
@Suppress("UNCHECKED_CAST")
private fun <P> Array<out Any?>.arg(i: Int): P = getOrNull(i) as P

/**
 * Receiver of `ModuleDefinition { ... }`. The 0-argument overloads are members and the typed ones
 * member extensions, so a lambda without parameters picks the 0-argument form.
 */
class ModuleDefinitionData {
    var name: String? = null
        private set
    val onCreate = mutableListOf<() -> Unit>()
    val onDestroy = mutableListOf<() -> Unit>()
    val onActivityEntersForeground = mutableListOf<() -> Unit>()
    val asyncFunctions = linkedMapOf<String, AsyncFunctionRecord>()
    val functions = linkedMapOf<String, FunctionRecord>()
    val views = linkedMapOf<KClass<out View>, ViewDefinitionBuilder<*>>()

    fun Name(name: String) { this.name = name }
    fun Events(vararg names: String) {}
    fun OnCreate(body: () -> Unit) { onCreate += body }
    fun OnDestroy(body: () -> Unit) { onDestroy += body }
    fun OnActivityEntersForeground(body: () -> Unit) { onActivityEntersForeground += body }

    private fun addAsync(name: String, body: suspend (Array<out Any?>) -> Any?) {
        asyncFunctions[name] = AsyncFunctionRecord(body)
    }

    fun <R> AsyncFunction(name: String, body: () -> R) = addAsync(name) { body() }
    fun <P0, R> ModuleDefinitionData.AsyncFunction(name: String, body: (P0) -> R) =
        addAsync(name) { body(it.arg(0)) }
    fun <P0, P1, R> ModuleDefinitionData.AsyncFunction(name: String, body: (P0, P1) -> R) =
        addAsync(name) { body(it.arg(0), it.arg(1)) }

    /** `AsyncFunction(name) Coroutine { ... }`: the body is suspending. */
    fun AsyncFunction(name: String) = CoroutineFunction(name)

    inner class CoroutineFunction(val name: String) {
        infix fun <R> Coroutine(body: suspend () -> R) = addAsync(name) { body() }
    }
    infix fun <P0, R> CoroutineFunction.Coroutine(body: suspend (P0) -> R) =
        addAsync(name) { body(it.arg(0)) }
    infix fun <P0, P1, R> CoroutineFunction.Coroutine(body: suspend (P0, P1) -> R) =
        addAsync(name) { body(it.arg(0), it.arg(1)) }
    infix fun <P0, P1, P2, R> CoroutineFunction.Coroutine(body: suspend (P0, P1, P2) -> R) =
        addAsync(name) { body(it.arg(0), it.arg(1), it.arg(2)) }

    fun <R> Function(name: String, body: () -> R) { functions[name] = FunctionRecord { body() } }
    fun <P0, R> ModuleDefinitionData.Function(name: String, body: (P0) -> R) {
        functions[name] = FunctionRecord { body(it.arg(0)) }
    }

    fun <V : View> View(viewClass: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
        views[viewClass] = ViewDefinitionBuilder<V>().apply(block)
    }
}
