/*
 * Reports whether the app is in the foreground as observable state.
 */
package expo.modules.applovin.core.ports

import kotlinx.coroutines.flow.StateFlow

interface AppLifecycleSignal {
    val isInForeground: StateFlow<Boolean>
}
