/*
 * Tracks whether the app process is in the foreground as a StateFlow, fed by an observer on the
 * process-wide lifecycle.
 */
package expo.modules.applovin.applovin.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import expo.modules.applovin.core.ports.AppLifecycleSignal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class ProcessLifecycleSignal : AppLifecycleSignal {
    /**
     * Starts false, so readers see background until the first onStart arrives after attach.
     */
    private val _isInForeground = MutableStateFlow(false)
    override val isInForeground: StateFlow<Boolean> = _isInForeground.asStateFlow()

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            _isInForeground.value = true
        }

        override fun onStop(owner: LifecycleOwner) {
            _isInForeground.value = false
        }
    }

    public fun attach() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
    }

    /**
     * After removal the flow keeps its last value and does not reset to false.
     */
    public fun detach() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
    }
}
