// Stand-in for the Expo modules core host (not served by any reachable registry): the package hook
// the host calls at application start, written from this project's callers.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context

/**
 * Declares only this hook, while Expo's Package also has other listener factories with default
 * bodies.
 */
interface Package {
    fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}

interface ApplicationLifecycleListener {
    fun onCreate(application: Application) {}
}
