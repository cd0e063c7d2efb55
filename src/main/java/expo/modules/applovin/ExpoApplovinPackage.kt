/*
 * Exposes the module to Expo's host as a package whose one application lifecycle listener starts
 * early init from Application.onCreate.
 */
package expo.modules.applovin

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/** The host runs this package's listener at Application.onCreate: early init starts before any Activity. */
class ExpoApplovinPackage : Package {
    /**
     * Each call builds a new listener; ExampleApplication invokes it by hand.
     */
    override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
        listOf(object : ApplicationLifecycleListener {
            override fun onCreate(application: Application) {
                AppLovinEarlyInit.start(application)
            }
        })
}
