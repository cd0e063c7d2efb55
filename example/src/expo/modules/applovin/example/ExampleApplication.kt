/*
 * Starts the module's early init from Application.onCreate by running the package's lifecycle
 * listeners itself, before any Activity exists.
 */
package expo.modules.applovin.example

import android.app.Application
import expo.modules.applovin.ExpoApplovinPackage

/** The app's Application: at onCreate the host runs each package's application lifecycle listeners. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ExpoApplovinPackage().createApplicationLifecycleListeners(this).forEach { it.onCreate(this) }
    }
}
