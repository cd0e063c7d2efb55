// Stand-in for the Expo modules core host (not served by any reachable registry): the context the
// host hands to modules and views, written from this project's callers.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Bundle

class AppContext(val reactContext: Context?, internal val sendEvent: (String, Bundle?) -> Unit) {
    /**
     * Settable here, whereas in Expo the host supplies the current activity and modules only read
     * it.
     */
    @Volatile
    var currentActivity: Activity? = null
}
