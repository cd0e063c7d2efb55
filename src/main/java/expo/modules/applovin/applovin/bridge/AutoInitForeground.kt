/*
 * Initializes the graph with the given Activity, logging any failure as a warning instead of
 * rethrowing it.
 */
package expo.modules.applovin.applovin.bridge

import android.app.Activity
import android.util.Log
import expo.modules.applovin.AppLovinGraph

internal suspend fun autoInitForeground(graph: AppLovinGraph, activity: Activity) {
    runCatching { graph.initialize(activity) }
        .onFailure { Log.w("ExpoApplovin", "auto_init.foreground failed", it) }
}
